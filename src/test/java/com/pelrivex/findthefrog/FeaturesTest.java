/*
 * Checks each user-visible feature of the app on the three levels of stubs/levels, driving it
 * through AppTest's launch and open helpers. Assertions read activity fields, the APP_SETTINGS
 * preferences, shown dialogs and toasts, drawn pixels and the sound players. A test therefore
 * fails if the screens, the saving of solved levels or the sounds change.
 */
package com.pelrivex.findthefrog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One test for each feature of the app, against the stand-in's three levels from stubs/levels.
 */
public class FeaturesTest extends AppTest {

    static boolean isRing(int pixel) {
        // Accepts opaque, strongly red pixels with little green, which is what the test expects
        // the ring drawn on a hit to be.
        return Color.red(pixel) > 200 && Color.green(pixel) < 100 && Color.alpha(pixel) > 200;
    }

    static int background(View tile) {
        // Compares tiles by the drawable resource id their background was created from, not by
        // pixels.
        return shadowOf(tile.getBackground()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheLevelGrid() throws Exception {
        // Marking LEVEL_2 solved before launch lets the loop expect difffound on tile 2 only.
        app.getSharedPreferences("APP_SETTINGS", 0).edit().putString("LEVEL_2", "Y").commit();
        ActivityLevels levels = launch(null);

        // The first dialog shown is the loading ProgressDialog, and it must be dismissed once the
        // grid is built.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof ProgressDialog);
        assertFalse(loading.isShowing());
        assertEquals(3, app.levelImages.size());
        assertEquals(LEVELS + "level1", app.levelImages.get(0));
        assertEquals(3, levels.levelViews.length);
        for (int n = 1; n <= 3; n++) {
            TextView tile = levels.levelViews[n - 1];
            assertEquals(String.valueOf(n), tile.getText().toString());
            // Tile 2 is solved through the preference set above, and the other tiles are not.
            assertEquals(n == 2 ? R.drawable.difffound : R.drawable.diffnotfound, background(tile));
            assertTrue(tile.isShown());
        }
    }

    @Test
    public void offlineAtStartShowsTheDialogWhoseOkClosesTheScreen() throws Exception {
        goOffline();
        ActivityLevels levels = launch(null);

        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.str_chk_internet), message(dialog));
        assertNull(levels.levelViews);
        // Leaving the app and coming back finds the dialog still up.
        levelsController.pause().stop().restart().start().resume();
        // The full lifecycle cycle must neither dismiss the dialog nor close the activity before
        // OK is pressed.
        assertTrue(dialog.isShowing());
        assertFalse(levels.isFinishing());
        // BUTTON_NEUTRAL is the dialog's OK button, and pressing it must finish ActivityLevels.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(levels.isFinishing());
    }

    @Test
    public void tapOnATileOpensThatLevelWithTheClickSound() throws Exception {
        ActivityLevels levels = launch(null);
        // Element 1 is tile 2, so the intent must carry LEVEL = 2.
        levels.levelViews[1].performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivityGame.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("LEVEL", 0));
        assertEquals(R.raw.click2, playedSound(levels.clickSound));
    }

    @Test
    public void gameShowsTheLevelsPicturesAndPreloadsTheNext() throws Exception {
        MainActivityGame game = open(launch(null), 2);
        // Also waits for level 3 to finish preloading, because open returns as soon as the current
        // pictures arrive.
        waitUntil(() -> game.nextDiffSource != null);

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(game.leftView).sameAs(picture("level2_a.jpg")));
        // Both panels must show the same Bitmap object, not copies of it.
        assertSame(shown(game.leftView), shown(game.rightView));
        assertTrue(shown(game.diffView).sameAs(picture("level2_diff.png")));
        assertTrue(game.nextLeftSource.sameAs(picture("level3_a.jpg")));
        assertTrue(game.nextDiffSource.sameAs(picture("level3_diff.png")));
    }

    @Test
    public void hitOnTheDifferenceMarksItSavesTheLevelAndShowsTheNext() throws Exception {
        MainActivityGame game = open(launch(null), 1);
        waitUntil(() -> game.nextDiffSource != null);
        // level1_diff.png is marked in a circle around (40, 40) of its 160 x 120 pixels.
        tap(game.leftView, 40 / 160.0, 40 / 120.0);

        // diff_ring's stroke lies 27 of its 64 pixels from its centre, beside the mask's circle.
        int x = game.leftView.getWidth() / 4 + game.ringSize * 27 / 64, y = game.leftView.getHeight() / 3;
        // The tap is at 1/4 of the width and 1/3 of the height. The checked point lies 27/64 of
        // ringSize to the right of it, on the ring's stroke, in both the picture and the diff
        // panel.
        assertTrue(isRing(shown(game.leftView).getPixel(x, y)));
        assertTrue(isRing(shown(game.diffView).getPixel(x, y)));
        assertEquals(R.raw.star_sound, playedSound(game.hitSound));
        // A hit writes "Y" under LEVEL_ plus the level number, and solvedLevels records the solved
        // levels in order.
        assertEquals("Y", app.getSharedPreferences("APP_SETTINGS", 0).getString("LEVEL_1", "N"));
        assertEquals(1, app.solvedLevels[0]);

        // The preloaded pair is shown as soon as the load runs, with no download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms of looper time the game must be on level 2 with the preloaded pair, and no
        // loading dialog may be showing.
        assertEquals(2, game.levelNumber);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(game.leftView).sameAs(picture("level2_a.jpg")));
    }

    @Test
    public void firstMissGivesTheHintAndTheFifthOffersHelp() throws Exception {
        MainActivityGame game = open(launch(null), 1);
        // (0.9, 0.9) lies outside level 1's difference, so it counts as a miss, and the first miss
        // shows the hint toast.
        tap(game.leftView, 0.9, 0.9);
        assertEquals(app.getString(R.string.str_hint), ShadowToast.getTextOfLatestToast());
        // Four more misses make five in all, and the fifth must bring up the help offer.
        for (int i = 0; i < 4; i++) tap(game.leftView, 0.9, 0.9);

        AlertDialog dialog = latestAlert();
        assertEquals(app.getString(R.string.str_ask_help), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // Accepting help must place hintX, hintY on a non-zero pixel of the diff mask, that is,
        // inside the difference.
        assertNotEquals(0, game.diffMask.getPixel(game.hintX, game.hintY));
        // The hint is drawn on a separate bitmap shown in place of leftBitmap, and waitUntil below
        // checks that leftBitmap comes back.
        assertFalse(shown(game.leftView).sameAs(game.leftBitmap));
        assertEquals(R.raw.hint, playedSound(game.hintSound));
        waitUntil(() -> shown(game.leftView) == game.leftBitmap);
    }

    @Test
    public void backOnTheGridTheSolvedTilesAreRecoloured() throws Exception {
        ActivityLevels levels = launch(null);
        MainActivityGame game = open(levels, 3);
        // Stops the grid as it would be while the game covers it. The hit at (120, 30) solves
        // level 3, and restart/resume must then recolour tile 3 only.
        levelsController.pause().stop();
        tap(game.leftView, 120 / 160.0, 30 / 120.0);
        game.finish();
        levelsController.restart().resume();

        assertEquals(R.drawable.difffound, background(levels.levelViews[2]));
        assertEquals(R.drawable.diffnotfound, background(levels.levelViews[0]));
    }

    @Test
    public void missingLevelImagesShowTheDialogWhoseOkClosesTheGame() throws Exception {
        // "gone" has neither image, "half" only the picture.
        for (String list : new String[] {"gone", "half"}) {
            // Each pass launches a fresh grid and game on the named list.
            MainActivityGame game = open(launch(list), 1);
            AlertDialog dialog = latestAlert();
            assertEquals(app.getString(R.string.str_chk_internet), message(dialog));
            assertFalse(game.isFinishing());
            press(dialog, DialogInterface.BUTTON_NEUTRAL);
            assertTrue(game.isFinishing());
        }
    }

    @Test
    public void solvedLevelsLastAcrossRestarts() throws Exception {
        MainActivityGame game = open(launch(null), 1);
        tap(game.leftView, 40 / 160.0, 40 / 120.0);
        // Destroying the grid and launching a new one checks that tile colours come from saved
        // preferences, not from the old activity's fields.
        levelsController.pause().stop().destroy();

        ActivityLevels restarted = launch(null);
        assertEquals(R.drawable.difffound, background(restarted.levelViews[0]));
        assertEquals(R.drawable.diffnotfound, background(restarted.levelViews[1]));
    }
}
