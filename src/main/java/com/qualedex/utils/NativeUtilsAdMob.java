package com.qualedex.utils;

import android.app.AlertDialog;
import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class NativeUtilsAdMob {
    private static Context context;
    private static NativeUtilsAdMob instance;
    private static UtilActivity app;

    public static NativeUtilsAdMob sharedInstance () {
        if (null == instance) {
            instance = new NativeUtilsAdMob();
        }
        return instance;
    }

    /**
     * Must be called with the UtilActivity before any other method. The cast throws
     * ClassCastException for any other Context.
     */
    public static void configure (Context p_context) {
        context = p_context;
        app = (UtilActivity) context;
    }
    /**
     * @details This function displays an alert in case of errors
     * that should be taken care of properly during development.
     * It really just takes care of showing what went wrong.
     * All the presentation logic is handled elsewhere.
     * @param errorMessage The error message
     */
    public static void displayAlert(final String errorMessage)
    {
        // Not posted to the UI thread like showAd, so the caller must already be on it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMessage);
        builder.setNeutralButton(context.getResources().getString(android.R.string.ok), null);
        builder.create().show();
    }

    /**
     * Native function called for showing the AdMob ad
     */
    public static void showAd() {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.showAd();
            }
        });
    }

    /**
     * Native function called for hiding the AdMob ad
     */
    public static void hideAd() {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.hideAd();
            }
        });
    }

    public static int showInterstitial() {
        FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return app.showInterstitial();
            }
        });

        // Blocks the caller until the UI thread has run the task. On the UI thread itself
        // runOnUiThread runs it at once, so get() does not wait.
        app.runOnUiThread(task);

        try {
            return task.get();
        } catch(Exception e) {
            // Any failure, including an exception thrown by showInterstitial itself, returns -1.
            return -1;
        }
    }

}
