/*
 * Holds process-wide state shared by both activities: solved flags stored in preferences as "Y"
 * under keys such as "LEVEL_3", the list of level image base paths, and the slots of recently
 * solved levels that the level grid reads back.
 */
package com.pelrivex.findthefrog;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;

import helpers.ConnectionChecker;

public class MyApplication extends Application {

    ConnectionChecker networkChecker;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    boolean soundEnabled;
    ArrayList<String> levelImages = new ArrayList<>();
    int[] solvedLevels = new int[0];

    public String getLevelSolved(int levelNumber) {
        // Unsolved or unknown levels read as "N".
        return prefs.getString("LEVEL_" + levelNumber, "N");
    }

    public void markLevelSolved(int levelNumber) {
        prefsEditor.putString("LEVEL_" + levelNumber, "Y");
        // commit writes synchronously before returning.
        prefsEditor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getBaseContext().getSharedPreferences("APP_SETTINGS", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        networkChecker = new ConnectionChecker(getBaseContext());
        soundEnabled = true;
    }
}
