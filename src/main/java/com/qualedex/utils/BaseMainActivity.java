package com.qualedex.utils;

import android.os.Bundle;
import android.util.Log;

import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

/**
 * Base of the game's main activity: keeps the running activity for the static calls, and the
 * asset pack manager.
 */
public class BaseMainActivity extends UtilActivity {
    /**
     * logDebug prints only when this is true; as set here, nothing is logged.
     */
    private static boolean DEBUG_BASEMAINACTIVITY = false;

    private static BaseMainActivity activity;
    private static AssetPackManager assetPackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set after super.onCreate, so code run in UtilActivity.onCreate still sees the
        // previous activity, or null.
        activity = this;
    }

    /**
     * Call this only after onCreate has set activity.
     */
    public static void initializeAssetPackManager() {
        assetPackManager = AssetPackManagerFactory.getInstance(activity);
    }

    public static void logDebug(String tag, String log) {
        if (DEBUG_BASEMAINACTIVITY == true) {
            Log.d(tag, log);
        }
    }
}
