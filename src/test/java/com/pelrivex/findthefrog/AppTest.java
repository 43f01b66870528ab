/*
 * Base class for Robolectric tests that drive the app from its launcher activity against a local
 * HTTP game server started once per test class. startServer copies the level files of stubs/levels
 * into target/served, writes extra JSON level lists for the error paths, and serves that folder
 * until stopServer runs. Each test calls launch to build ActivityLevels, then open to tap a tile
 * and build MainActivityGame from the intent the tap sent. Both helpers poll with waitUntil
 * because the downloads finish off the main thread. The other helpers read alert dialogs, send
 * taps, decode expected pictures and report which sound is playing.
 */
package com.pelrivex.findthefrog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app from its launcher against the game server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /**
     * Base URL of the served level files, which must match the path the server's file context
     * answers on. List URLs and level entries are built on it.
     */
    static final String LEVELS = "http://game-server.example/ftf/levels/";

    /**
     * Static because the server binds one port, so it is started and stopped once per class rather
     * than per test.
     */
    static GameServer server;
    MyApplication app;
    ActivityController<ActivityLevels> levelsController;

    /**
     * Serves the levels of stubs/levels, and beside them the lists that the error paths need: an
     * empty one, one with an entry that has no OrgImage, and lists of levels whose images are gone
     * ("gone") or whose diff image is ("half").
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // Serving a copy keeps the extra lists and half_a.jpg out of stubs/levels, and
        // REPLACE_EXISTING lets a later run overwrite the previous copy.
        Path served = Paths.get("target/served");
        Files.createDirectories(served);
        for (File file : new File("stubs/levels").listFiles()) {
            Files.copy(file.toPath(), served.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        // No half_diff.png is written, so the "half" level has its picture but lacks its diff
        // image.
        Files.copy(Paths.get("stubs/levels/level1_a.jpg"), served.resolve("half_a.jpg"), StandardCopyOption.REPLACE_EXISTING);
        list(served, "empty", "");
        // The middle entry uses the key "Image" instead of "OrgImage", so a valid entry sits on
        // each side of the bad one.
        list(served, "no-org-image", "[" + level("level1") + ",{\"Image\":\"" + LEVELS + "level2\"}," + level("level3") + "]");
        // The first entry escapes every slash as \/, which JSON allows, so a test can check that
        // the stored path has lost its backslashes. Five entries fill one row of four and start a
        // second row.
        list(served, "five", "[{\"OrgImage\":\"" + LEVELS.replace("/", "\\/") + "level1\"},"
                + level("level2") + "," + level("level3") + "," + level("level1") + "," + level("level2") + "]");
        // No gone_a.jpg or gone_diff.png exists in the folder, so both image requests for this
        // level get 404.
        list(served, "gone", "[" + level("gone") + "]");
        list(served, "half", "[" + level("half") + "]");
        // Level 1 loads normally and level 2 fails, which covers a hit when there is no preloaded
        // pair.
        list(served, "then-gone", "[" + level("level1") + "," + level("gone") + "]");
        server = new GameServer(served.toFile());
    }

    /**
     * Builds one entry in the same shape as the server's own list: a single OrgImage key holding
     * the level's base URL without a suffix.
     */
    static String level(String name) {
        return "{\"OrgImage\":\"" + LEVELS + name + "\"}";
    }

    /**
     * A list written as name.json is fetched as LEVELS + name + ".json" through the server's file
     * context.
     */
    static void list(Path folder, String name, String json) throws Exception {
        Files.write(folder.resolve(name + ".json"), json.getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Gives every sound a playable source, so the players that the app starts can be seen.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Makes getActiveNetworkInfo return null, which ConnectionChecker.isConnected reports as
     * offline.
     */
    void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // Starts the activity that the manifest's launcher intent names; a list name replaces its list.
    ActivityLevels launch(String list) throws Exception {
        // Asserts that the manifest's launcher is ActivityLevels, so tests start where a user
        // would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityLevels.class.getName(), intent.getComponent().getClassName());
        levelsController = Robolectric.buildActivity(ActivityLevels.class, intent).setup();
        ActivityLevels levels = levelsController.get();
        // The replacement must be set before the level list is requested. waitUntil then runs the
        // main looper until tiles exist or an alert is up.
        if (list != null) levels.levelsUrl = LEVELS + list + ".json";
        waitUntil(() -> levels.levelViews != null || latestAlert() != null);
        return levels;
    }

    // Taps tile n and starts the game from the intent that the tap sent.
    MainActivityGame open(ActivityLevels levels, int n) throws Exception {
        // Tiles are numbered from 1 but levelViews is indexed from 0, so tile n is element n - 1.
        levels.levelViews[n - 1].performClick();
        // The click only records the intent in the shadow application, so the game activity is
        // built explicitly from that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        MainActivityGame game = Robolectric.buildActivity(MainActivityGame.class, intent).setup().get();
        // Returns once the left picture has arrived or an error alert is showing.
        waitUntil(() -> game.leftBitmap != null || latestAlert() != null);
        return game;
    }

    /**
     * Makes up to 1000 passes, each advancing the main looper by 10 ms and sleeping 10 ms of real
     * time so background downloads can finish and post back. That allows about 10 s before the
     * final assertion fails the test.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns null when no dialog has been shown or the latest one is a ProgressDialog, so
     * waitUntil conditions can test for an alert.
     */
    static AlertDialog latestAlert() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /**
     * Idling after the click runs what the button posted to the main looper, such as finishing the
     * activity.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // A tap at a point given as a fraction of the view's size.
    static void tap(View view, double x, double y) {
        long now = SystemClock.uptimeMillis();
        // Sends only ACTION_DOWN, with no ACTION_UP. The fractions are scaled by the view's
        // laid-out size, so (0.5, 0.5) lands at the centre whatever size the view was given.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                (float) (x * view.getWidth()), (float) (y * view.getHeight()), 0));
    }

    static Bitmap picture(String file) throws Exception {
        // Reads the original stubs folder, not the served copy, so expected pictures come from the
        // same files the server copied.
        byte[] data = Files.readAllBytes(Paths.get("stubs/levels", file));
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    static Bitmap shown(ImageView view) {
        // Assumes the view holds a BitmapDrawable; any other drawable type throws
        // ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static int playedSound(android.media.MediaPlayer player) {
        // Returns the raw resource id only while the player is playing, and 0 for a null or
        // stopped player, so assertions compare directly with R.raw ids.
        return player != null && player.isPlaying() ? shadowOf(player).getSourceResId() : 0;
    }
}
