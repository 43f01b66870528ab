/*
 * Shows a scrollable grid of numbered level tiles, each coloured by whether its level is marked
 * solved, and opens the game activity for a tapped tile. onCreate measures the screen, shows a
 * loading dialog and posts loadLevelsRunnable. When online, that runnable starts LoadLevelsTask,
 * whose onPostExecute fills app.levelImages from the downloaded JSON, sizes app.solvedLevels to
 * match and builds the grid. The game activity records solved levels in app.solvedLevels, and
 * onRestart reads those slots back to recolour only those tiles. Network and parse failures lead
 * to a dialog whose button finishes the activity.
 */
package com.pelrivex.findthefrog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.WebLoader;

public class ActivityLevels extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate: each cell is a quarter of the screen width and a fifth of its height.
     */
    int screenHeight, screenWidth, cellHeight, cellWidth;

    ScrollView scrollView;
    TextView[] levelViews;

    /**
     * Placeholder count; onPostExecute replaces it with the number of downloaded level images
     * before the grid is built.
     */
    int levelCount = 100;
    String levelsUrl = "http://game-server.example/ftf/get_ftf_levels.php";

    MediaPlayer clickSound;
    MyApplication app;
    WebLoader levelFetcher;
    Handler handler;
    private ProgressDialog loadingDialog;
    float density;

    private Runnable loadLevelsRunnable = new Runnable() {
        @Override
        public void run() {
            if (app.networkChecker.isConnected()) {
                // Clearing first keeps a repeated load from appending a second copy of the list.
                app.levelImages.clear();
                // The string argument is ignored by doInBackground.
                new LoadLevelsTask().execute("DUMMY");
            } else {
                loadingDialog.dismiss();
                showNoInternetDialog();
            }
        }
    };

    private void playClickSound() {
        if (!app.soundEnabled) return;
        try {
            // Each tap releases the previous player and creates a fresh one, so only one click
            // player is held at a time.
            if (clickSound != null) clickSound.release();
            clickSound = MediaPlayer.create(this, R.raw.click2);
            clickSound.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Lays out the level buttons four per row.
    private void buildLevelGrid() {
        // Rounds up so a partial last row is kept: with 10 levels, 10 / 4 gives 2, and since 8 <
        // 10 this becomes 3 rows of 4, 4 and 2.
        int rows = levelCount / 4;
        if (4 * rows < levelCount) rows++;

        // Removing the old children lets the grid be rebuilt, because a ScrollView accepts only
        // one direct child.
        scrollView.removeAllViews();

        LinearLayout vertical = new LinearLayout(getBaseContext());
        vertical.setOrientation(LinearLayout.VERTICAL);
        vertical.setGravity(Gravity.CENTER);
        scrollView.addView(vertical);

        LinearLayout[] rowLayouts = new LinearLayout[rows];
        levelViews = new TextView[levelCount];

        int levelIndex = 0;
        for (int row = 0; row < rows; row++) {
            rowLayouts[row] = new LinearLayout(getBaseContext());
            rowLayouts[row].setOrientation(LinearLayout.HORIZONTAL);
            // Rows are cellHeight tall while each tile is a cellWidth square, so four tiles span
            // the full screen width; on a 720 x 1280 screen the tiles are 180 px inside 256 px
            // rows.
            rowLayouts[row].setLayoutParams(new ViewGroup.LayoutParams(screenWidth, cellHeight));
            vertical.addView(rowLayouts[row]);

            // The levelIndex bound stops the last row early when levelCount is not a multiple of
            // four.
            for (int col = 0; col < 4 && levelIndex < levelCount; col++, levelIndex++) {
                String solved = app.getLevelSolved(levelIndex + 1);
                levelViews[levelIndex] = new TextView(getBaseContext());
                // The view id is the 1-based level number, which onClick passes on as the level to
                // play.
                levelViews[levelIndex].setId(levelIndex + 1);

                if (solved.equals("Y")) levelViews[levelIndex].setBackgroundResource(R.drawable.difffound);
                else levelViews[levelIndex].setBackgroundResource(R.drawable.diffnotfound);

                levelViews[levelIndex].setText(String.valueOf(levelIndex + 1));
                levelViews[levelIndex].setTextAppearance(getBaseContext(), R.style.ButtonText);
                levelViews[levelIndex].setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                levelViews[levelIndex].setLayoutParams(new ViewGroup.LayoutParams(cellWidth, cellWidth));
                rowLayouts[row].addView(levelViews[levelIndex]);
                levelViews[levelIndex].setOnClickListener(this);
            }
        }
    }

    private void showNoInternetDialog() {
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle(getResources().getString(R.string.app_name));
        dlg.setMessage(getResources().getString(R.string.str_chk_internet));
        // Pressing OK closes this activity, so the user goes back rather than staying on an empty
        // grid.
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

    private class LoadLevelsTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String content = "";
            try {
                // Any IOException leaves content empty, which onPostExecute treats the same as
                // being offline.
                content = levelFetcher.downloadText(levelsUrl);
            } catch (IOException e) {
                // an empty result is reported to the user in onPostExecute
                e.printStackTrace();
            }
            return content;
        }

        @Override
        protected void onPostExecute(String content) {
            if (content.equals("")) {
                loadingDialog.dismiss();
                showNoInternetDialog();
            } else {
                try {
                    JSONArray array = new JSONArray(content);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Backslashes are stripped from each path; a missing OrgImage key raises
                        // JSONException.
                        String imagePath = obj.getString("OrgImage").replace("\\", "");
                        app.levelImages.add(imagePath);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    showNoInternetDialog();
                }

                // Only entries parsed before any error are counted, and the solved-slot array gets
                // one zero-filled slot per level.
                levelCount = app.levelImages.size();
                app.solvedLevels = new int[levelCount];
                buildLevelGrid();
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Offline taps show the dialog instead of launching the game; dismissing the dialog ends
        // this screen.
        if (!app.networkChecker.isConnected()) {
            showNoInternetDialog();
            return;
        }

        int level = v.getId();
        playClickSound();

        Intent intent = new Intent(this, MainActivityGame.class);
        intent.putExtra("LEVEL", level);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();

        scrollView = new ScrollView(getBaseContext());
        scrollView.setBackgroundResource(R.drawable.back);
        setContentView(scrollView);

        // Released in onStop and onDestroy; playClickSound replaces it on each tap.
        clickSound = MediaPlayer.create(this, R.raw.click2);
        levelFetcher = new WebLoader(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        density = getBaseContext().getResources().getDisplayMetrics().density;
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        cellHeight = screenHeight / 5;
        cellWidth = screenWidth / 4;

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.jump_frog));
        loadingDialog.setMessage(getResources().getString(R.string.str_load));
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Stays up until the level list is loaded or a failure dialog takes over.
        loadingDialog.show();

        handler = new Handler();
        // Runs the network check and download from the main thread's queue 100 ms later, after
        // onCreate has returned.
        handler.postDelayed(loadLevelsRunnable, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the game recolours only the levels it recorded, rather than rebuilding
        // the whole grid.
        resetLevelColors();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (clickSound != null) clickSound.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clickSound != null) clickSound.release();
    }

    // Refreshes the buttons of levels solved since the grid was built.
    private void resetLevelColors() {
        // Slots are filled from index 0, so the first zero marks the end of the recorded levels,
        // and an all-zero array does nothing. Each value is a 1-based level number, hence the
        // solved - 1 index.
        for (int i = 0; i < app.solvedLevels.length && app.solvedLevels[i] != 0; i++) {
            int solved = app.solvedLevels[i];

            if (app.getLevelSolved(solved).equals("Y")) levelViews[solved - 1].setBackgroundResource(R.drawable.difffound);
            else levelViews[solved - 1].setBackgroundResource(R.drawable.diffnotfound);

            // Zeroing the slot keeps the next restart from repainting the same level.
            app.solvedLevels[i] = 0;
        }
    }
}
