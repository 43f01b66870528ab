/*
 * Tests the rules and error paths beneath the features, using the extra lists that
 * AppTest.startServer writes. They cover failed, empty and malformed level lists, the
 * four-to-a-row grid, taps while offline, a failed download after a hit, wrapping from the last
 * level back to the first, and declining help.
 */
package com.pelrivex.findthefrog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules and error paths that the features rest on, on the level lists that AppTest serves.
 */
public class RulesTest extends AppTest {

    @Test
    public void aListThatFailsOrComesBackEmptyShowsTheDialog() throws Exception {
        // No "missing" list exists, so that request gets 404, while "empty" returns an empty body.
        // Both must show the dialog and leave levelViews null.
        for (String list : new String[] {"missing", "empty"}) {
            ActivityLevels levels = launch(list);
            assertEquals(app.getString(R.string.str_chk_internet), message(latestAlert()));
            assertNull(levels.levelViews);
        }
    }

    @Test
    public void anEntryWithoutOrgImageShowsTheDialogAndKeepsTheTilesBefore() throws Exception {
        ActivityLevels levels = launch("no-org-image");
        assertEquals(app.getString(R.string.str_chk_internet), message(latestAlert()));
        // Only the entry before the one lacking OrgImage becomes a tile, and the valid third entry
        // is not added.
        assertEquals(1, levels.levelViews.length);
        assertTrue(levels.levelViews[0].isShown());
    }

    @Test
    public void tilesGoFourToARowAndPathsLoseTheirBackslashes() throws Exception {
        ActivityLevels levels = launch("five");
        LinearLayout rows = (LinearLayout) levels.scrollView.getChildAt(0);
        // Five tiles at four per row give two rows, holding 4 tiles and 1 tile.
        assertEquals(2, rows.getChildCount());
        assertEquals(4, ((LinearLayout) rows.getChildAt(0)).getChildCount());
        assertEquals(1, ((LinearLayout) rows.getChildAt(1)).getChildCount());
        assertEquals(LEVELS + "level1", app.levelImages.get(0));
    }

    @Test
    public void offlineATapOnATileShowsTheDialogInstead() throws Exception {
        ActivityLevels levels = launch(null);
        goOffline();
        levels.levelViews[0].performClick();
        assertEquals(app.getString(R.string.str_chk_internet), message(latestAlert()));
        // No activity may be started while offline.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withNoPreloadedPairAHitDownloadsTheNextLevel() throws Exception {
        // Level 2's images are gone, so its preload fails and the hit must download level 2, which
        // shows the dialog after levelNumber has already moved to 2.
        MainActivityGame game = open(launch("then-gone"), 1);
        tap(game.leftView, 40 / 160.0, 40 / 120.0);
        waitUntil(() -> latestAlert() != null);
        assertEquals(app.getString(R.string.str_chk_internet), message(latestAlert()));
        assertEquals(2, game.levelNumber);
    }

    static void hitAndGoOn(MainActivityGame game, int x, int y) throws Exception {
        // Waiting for the preload before tapping makes each hit move on from the preloaded pair,
        // and the 100 ms idle lets that switch run.
        waitUntil(() -> game.nextDiffSource != null);
        tap(game.leftView, x / 160.0, y / 120.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void fromTheLastLevelAHitGoesToLevelOneAndPlayGoesOnRoundAgain() throws Exception {
        MainActivityGame game = open(launch(null), 3);
        // (120, 30), (40, 40) and (120, 80) lie inside the differences of levels 3, 1 and 2.
        hitAndGoOn(game, 120, 30);
        assertEquals(1, game.levelNumber);
        assertTrue(shown(game.leftView).sameAs(picture("level1_a.jpg")));

        hitAndGoOn(game, 40, 40);
        hitAndGoOn(game, 120, 80);
        hitAndGoOn(game, 120, 30);
        assertEquals(1, game.levelNumber);
        // Solving level 3 a second time leaves the array at {3, 1, 2}, in the order the levels
        // were first solved.
        assertArrayEquals(new int[] {3, 1, 2}, app.solvedLevels);
    }

    @Test
    public void noClosesTheOfferAndTheMissesCountAgain() throws Exception {
        MainActivityGame game = open(launch(null), 1);
        for (int i = 0; i < 5; i++) tap(game.leftView, 0.9, 0.9);
        AlertDialog dialog = latestAlert();
        // BUTTON_NEGATIVE is No. It must close the offer without setting a hint point, so hintX +
        // hintY stays 0.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(0, game.hintX + game.hintY);

        tap(game.leftView, 0.9, 0.9);
        // The misses count again from zero after No, so this miss is a first miss and shows the
        // hint toast, the test's second toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
