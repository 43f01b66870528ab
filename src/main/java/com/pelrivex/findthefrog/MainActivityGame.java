/*
 * Plays spot-the-difference levels: an original image and a difference image are downloaded and
 * scaled to the view, and a touch counts as a hit where a separate mask copy of the difference
 * image is non-zero. loadNextLevel posts loadNextRunnable, which uses bitmaps preloaded by
 * LoadNextImagesTask or else downloads them with LoadImagesTask. Both paths end in setupImages,
 * which resets the per-level counters and drawing surfaces. A hit draws rings, records the level
 * as solved and advances, wrapping after the last level. Repeated misses offer a hint that briefly
 * circles the first mask pixel found.
 */
package com.pelrivex.findthefrog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import helpers.LevelCounter;
import helpers.WebLoader;

public class MainActivityGame extends AppCompatActivity implements View.OnTouchListener {

    /**
     * onCreate recomputes ringSize from the screen width, so the 100 applies only before that.
     */
    int screenHeight, screenWidth, ringSize = 100;
    int imageWidth, imageHeight;

    ImageView leftView, rightView, diffView;

    /**
     * Reset for each level by setupImages; a single hit finishes the level.
     */
    int hitCount = 0;
    int levelNumber;
    /**
     * Next slot to fill in app.solvedLevels, which ActivityLevels reads back to recolour tiles.
     */
    int solvedIndex = 0;
    int missCount = 0;

    /**
     * (0, 0) means no hint point has been looked up yet for this level; setupImages resets both.
     */
    int hintX = 0, hintY = 0;

    Bitmap diffSource = null;
    Bitmap leftSource, diffBitmap, leftBitmap;
    /**
     * Preloaded bitmaps for the level after the current one; null while the preload runs or after
     * it fails.
     */
    Bitmap nextLeftSource = null;
    Bitmap nextDiffSource = null;
    /**
     * Untouched copy of the scaled difference image, used only for hit testing, so rings drawn on
     * diffBitmap never become hit areas.
     */
    Bitmap diffMask = null;

    Canvas diffCanvas, leftCanvas;
    Paint ringPaint;

    String leftPath, diffPath;
    String nextLeftPath, nextDiffPath;

    MediaPlayer hitSound, hintSound;
    Handler handler;
    private ProgressDialog loadingDialog;
    MyApplication app;
    WebLoader bitmapLoader;

    float density;
    LevelCounter levelCounter;
    LoadImagesTask imageLoadTask;

    private Runnable loadNextRunnable = new Runnable() {
        @Override
        public void run() {
            // Each path is the 1-based level's base path plus a fixed suffix: levelNumber 3 uses
            // entry 2.
            leftPath = app.levelImages.get(levelNumber - 1) + "_a.jpg";
            diffPath = app.levelImages.get(levelNumber - 1) + "_diff.png";

            // the level after the last one wraps around to the first
            if (levelNumber >= app.levelImages.size()) {
                nextLeftPath = app.levelImages.get(0) + "_a.jpg";
                nextDiffPath = app.levelImages.get(0) + "_diff.png";
            } else {
                // levelNumber is 1-based, so index levelNumber is the following level: with 10
                // levels, level 4 preloads entry 4, which is level 5.
                nextLeftPath = app.levelImages.get(levelNumber) + "_a.jpg";
                nextDiffPath = app.levelImages.get(levelNumber) + "_diff.png";
            }

            // Both preloaded bitmaps must be present; otherwise the current level is downloaded
            // under the loading dialog.
            if (nextLeftSource != null && nextDiffSource != null) {
                leftSource = nextLeftSource;
                diffSource = nextDiffSource;
                setupImages();
                // The preload must start after leftSource and diffSource have taken the preloaded
                // bitmaps, because LoadNextImagesTask clears the next-level fields in
                // onPreExecute.
                new LoadNextImagesTask().execute("START");
            } else {
                imageLoadTask = new LoadImagesTask();
                imageLoadTask.execute("START");
            }
        }
    };

    private void playHitSound() {
        if (!app.soundEnabled) return;
        try {
            // Each call releases the previous player and creates a new one, so repeated hits
            // restart the sound.
            if (hitSound != null) hitSound.release();
            hitSound = MediaPlayer.create(this, R.raw.star_sound);
            hitSound.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playHintSound() {
        if (!app.soundEnabled) return;
        try {
            if (hintSound != null) hintSound.release();
            hintSound = MediaPlayer.create(this, R.raw.hint);
            hintSound.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean handleTap(int tapX, int tapY) {
        // Touch coordinates are in view pixels, and setupImages scaled the mask to leftView's
        // size, so they index the mask directly; a pixel value of 0 (fully transparent) counts as
        // a miss.
        if (diffMask.getPixel(tapX, tapY) != 0) {
            playHitSound();

            Bitmap ring = BitmapFactory.decodeResource(getResources(), R.drawable.diff_ring);
            ring = Bitmap.createScaledBitmap(ring, ringSize, ringSize, true);

            // Centres the ring on the tap: with ringSize 150, a tap at (400, 300) draws the ring
            // from (325, 225).
            int left = tapX - ring.getWidth() / 2;
            int top = tapY - ring.getHeight() / 2;

            // Drawn on both mutable copies, so the ring appears in both the left image and the
            // difference image.
            leftCanvas.drawBitmap(ring, left, top, ringPaint);
            diffCanvas.drawBitmap(ring, left, top, ringPaint);

            leftView.setImageBitmap(leftBitmap);
            leftView.invalidate();
            diffView.setImageBitmap(diffBitmap);
            diffView.invalidate();

            hitCount++;
            if (hitCount >= 1) {
                // Takes one slot per level solved during this activity. Levels are solved in turn,
                // so once every level has been solved the slots are reused for the same levels.
                app.solvedLevels[solvedIndex] = levelNumber;
                solvedIndex = (solvedIndex + 1) % app.solvedLevels.length;
                app.markLevelSolved(levelNumber);

                // With 10 levels, solving level 10 sets levelNumber to 11, which wraps to 1.
                levelNumber++;
                if (levelNumber > app.levelImages.size()) {
                    levelNumber = 1;
                }
                loadNextLevel();
            }
        } else {
            missCount++;
            // Every fifth miss resets the count and offers the hint dialog. The first miss of each
            // cycle shows a short toast, and misses two to four are silent.
            if (missCount == 5) {
                missCount = 0;
                AlertDialog dlg = new AlertDialog.Builder(this).create();
                dlg.setCancelable(false);
                dlg.setCanceledOnTouchOutside(false);
                dlg.setTitle(getResources().getString(R.string.app_name));
                dlg.setMessage(getResources().getString(R.string.str_ask_help));
                dlg.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.str_help_yes),
                        (dialog, which) -> revealHint());
                dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.str_help_no),
                        (dialog, which) -> dlg.dismiss());
                dlg.setIcon(R.mipmap.appicon);
                dlg.show();
            } else if (missCount == 1) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.str_hint), Toast.LENGTH_SHORT).show();
            }
        }
        // Returning false on ACTION_DOWN means this listener receives no further events of that
        // gesture.
        return false;
    }

    private void loadNextLevel() {
        // Called before every level load, including the first one from onCreate.
        levelCounter.onLevelLoaded();

        // When offline, the dialog is shown but the load is still scheduled; the dialog's OK
        // button finishes the activity.
        if (!app.networkChecker.isConnected()) {
            showNoInternetDialog();
        }

        handler = new Handler();
        // A new Handler is created on each call; loadNextRunnable runs 100 ms later on the main
        // thread.
        handler.postDelayed(loadNextRunnable, 100);
    }

    // Preloads the images of the following level in the background.
    private class LoadNextImagesTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Clearing first means loadNextRunnable sees null while the download runs and falls
            // back to LoadImagesTask.
            nextLeftSource = null;
            nextDiffSource = null;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            nextLeftSource = bitmapLoader.downloadBitmap(nextLeftPath);
            if (nextLeftSource != null) {
                // The difference image is fetched only after the original image succeeded.
                nextDiffSource = bitmapLoader.downloadBitmap(nextDiffPath);
                if (nextDiffSource == null) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // A partial result, with the original image but no difference image, is discarded
                // so loadNextRunnable never uses only one of the pair.
                nextLeftSource = null;
                nextDiffSource = null;
            }
        }
    }

    private class LoadImagesTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Shown before the download; onPostExecute or the failure path dismisses it.
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            leftSource = bitmapLoader.downloadBitmap(leftPath);
            if (leftSource != null) {
                diffSource = bitmapLoader.downloadBitmap(diffPath);
                if (diffSource != null) {
                    return true;
                }
                // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
                // setupImages is not reached; the failure UI is posted just below.
                imageLoadTask.cancel(true);
            }
            // doInBackground runs off the main thread, so the dialogs are handled through
            // runOnUiThread.
            runOnUiThread(() -> {
                loadingDialog.dismiss();
                showNoInternetDialog();
            });
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingDialog.dismiss();
            if (result) {
                // The preload writes only the next-level fields, so starting it before setupImages
                // leaves the current level's leftSource and diffSource intact.
                new LoadNextImagesTask().execute("START");
                setupImages();
            }
        }
    }

    private Runnable hideHintRunnable = new Runnable() {
        @Override
        public void run() {
            // Restores the ringed bitmaps without the hint circle.
            leftView.setImageBitmap(leftBitmap);
            diffView.setImageBitmap(diffBitmap);
        }
    };

    // Circles a remaining difference for a few seconds.
    private void revealHint() {
        // The point is looked up once per level; if the scan finds nothing, or finds exactly (0,
        // 0), it is repeated on the next hint.
        if (hintX == 0 && hintY == 0) {
            findHintPoint();
        }

        int radius = 150;

        Paint hintPaint = new Paint();
        hintPaint.setColor(Color.WHITE);
        hintPaint.setStyle(Paint.Style.STROKE);
        hintPaint.setStrokeWidth(6);
        hintPaint.setAntiAlias(true);

        // The circle is drawn on scaled copies, so leftBitmap and diffBitmap stay unmarked. Both
        // copies use leftView's size, so the hint coordinates match the mask.
        Bitmap hintLeft = Bitmap.createScaledBitmap(leftBitmap, leftView.getWidth(), leftView.getHeight(), true);
        Bitmap hintRight = Bitmap.createScaledBitmap(diffBitmap, leftView.getWidth(), leftView.getHeight(), true);

        hintLeft = hintLeft.copy(Bitmap.Config.ARGB_8888, true);
        hintRight = hintRight.copy(Bitmap.Config.ARGB_8888, true);

        Canvas leftHintCanvas = new Canvas(hintLeft);
        Canvas rightHintCanvas = new Canvas(hintRight);
        // The circle has the same centre on both images and a radius of 150 px.
        leftHintCanvas.drawCircle(hintX, hintY, radius, hintPaint);
        rightHintCanvas.drawCircle(hintX, hintY, radius, hintPaint);

        leftView.setImageBitmap(hintLeft);
        diffView.setImageBitmap(hintRight);

        playHintSound();

        // After 3000 ms, hideHintRunnable puts back the unmarked bitmaps.
        new Handler().postDelayed(hideHintRunnable, 3000);
    }

    private void showNoInternetDialog() {
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle(getResources().getString(R.string.app_name));
        dlg.setMessage(getResources().getString(R.string.str_chk_internet));
        dlg.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.str_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dlg.dismiss();
                        finish();
                    }
                });
        dlg.setIcon(R.mipmap.appicon);
        dlg.show();
    }

    private void setupImages() {
        // Resets the per-level state: hit and miss counts and the cached hint point.
        diffBitmap = null;
        diffMask = null;
        hitCount = 0;
        missCount = 0;
        hintX = 0;
        hintY = 0;

        ringPaint = new Paint();
        ringPaint.setColor(Color.RED);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4);
        ringPaint.setAntiAlias(true);

        // Shows the unscaled images first; rightView keeps the unmodified original.
        leftView.setImageBitmap(leftSource);
        rightView.setImageBitmap(leftSource);
        diffView.setImageBitmap(diffSource);

        // Scaling to leftView's current width and height makes view touch coordinates map 1:1 to
        // bitmap pixels; this needs leftView to already have a non-zero size.
        leftSource = Bitmap.createScaledBitmap(leftSource, leftView.getWidth(), leftView.getHeight(), true);
        leftBitmap = leftSource.copy(Bitmap.Config.ARGB_8888, true);

        diffSource = Bitmap.createScaledBitmap(diffSource, leftView.getWidth(), leftView.getHeight(), true);
        diffBitmap = diffSource.copy(Bitmap.Config.ARGB_8888, true);
        // diffBitmap and diffMask are separate copies of the same scaled image, and rings go on
        // diffBitmap only.
        diffMask = diffSource.copy(Bitmap.Config.ARGB_8888, true);

        leftCanvas = new Canvas(leftBitmap);
        diffCanvas = new Canvas(diffBitmap);

        // Bounds for the scan in findHintPoint.
        imageWidth = diffBitmap.getWidth();
        imageHeight = diffBitmap.getHeight();
    }

    // Scans every second pixel for the first non-transparent point of the mask.
    public void findHintPoint() {
        // Scans column by column in steps of 2: if the mask's only non-zero pixels are in column
        // 3, nothing is found and the hint stays at (0, 0).
        loop:
        for (int x = 0; x < imageWidth; x += 2) {
            for (int y = 0; y < imageHeight; y += 2) {
                if (diffMask.getPixel(x, y) != 0) {
                    hintX = x;
                    hintY = y;
                    break loop;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        levelCounter = new LevelCounter(this, this, 8);
        app = (MyApplication) getApplication();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        density = getBaseContext().getResources().getDisplayMetrics().density;
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        // Scales the ring relative to a 720 px wide screen: 1080 px gives 225, and 720 px gives
        // 150.
        ringSize = 150 * screenWidth / 720;

        // The 1-based level chosen in ActivityLevels; defaults to 1.
        levelNumber = getIntent().getIntExtra("LEVEL", 1);

        leftView = findViewById(R.id.iv_1);
        rightView = findViewById(R.id.iv_2);
        diffView = findViewById(R.id.iv_diff);

        // rightView has no listener; taps on either of these two views test the same mask.
        leftView.setOnTouchListener(this);
        diffView.setOnTouchListener(this);

        // Not shown here; LoadImagesTask shows it when a download is needed.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.jump_frog));
        loadingDialog.setMessage(getResources().getString(R.string.str_load));
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        hitSound = MediaPlayer.create(this, R.raw.star_sound);
        hintSound = MediaPlayer.create(this, R.raw.hint);

        bitmapLoader = new WebLoader(this);
        loadNextLevel();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Only the initial press counts as a tap.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return handleTap(x, y);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hitSound != null) hitSound.release();
        if (hintSound != null) hintSound.release();
    }
}
