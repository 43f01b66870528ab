package helpers;

import android.app.Activity;
import android.content.Context;

/**
 * Counts the levels loaded in a game. MainActivityGame calls onLevelLoaded each time a level loads.
 */
public class LevelCounter {

    int levelsLoaded = 0;

    public LevelCounter(Context context, Activity activity, int every) {
    }

    public void onLevelLoaded() {
        levelsLoaded++;
    }
}
