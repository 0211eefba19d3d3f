/*
 * Wraps one shared static FirebaseAnalytics instance so the app can log events and screen views
 * through static calls. initTrackingFirebase must run first; until it sets the shared instance,
 * the tracking, bundle and auto-tracking methods skip their Firebase call. Debug output reaches
 * Logcat only when DEBUG_FIREBASE is true.
 */
package com.qualedex.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsFirebaseSupport {
    private static boolean DEBUG_FIREBASE = false;


    private static FirebaseAnalytics firebaseAnalytics;

    public static void initTrackingFirebase(Context appContext)
    {
        AnalyticsFirebaseSupport.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
    }

    public static void trackEventFirebase(
            String category,
            String eventName,
            String label,
            String value,
            int quantity,
            BaseMainActivity pGame)
    {
        logDebug("FIREBASE", "Arrivato a startTrackEventFirebase " + category);

        if (AnalyticsFirebaseSupport.firebaseAnalytics == null)
            return;

        // firebase doesn't support some characters for strings containing
        // event names (e.g. space)
        category = category.replace(" ", "_");

        Bundle bundle = new Bundle();
        bundle.putString("action", eventName);
        bundle.putString("label", label);
        // The "value" parameter carries the quantity as text (3 becomes "3"), while the String
        // value argument is stored under "status".
        bundle.putString("value", Integer.toString(quantity));
        bundle.putString("status", value);
        bundle.putString("bundle", pGame.getPackageName());

        // The campaign id comes from the stored user defaults under the key UDEF_CAMPAIGN_ID.
        bundle.putString("campaignId", NativeUtilsUserDefault.getEncryptedStringForKey("UDEF_CAMPAIGN_ID", ""));

        logDebug("FIREBASE", "Sending to Firebase!: " + bundle.toString());
        // The event name is the cleaned category, so "Level Complete" is logged as
        // "Level_Complete"; eventName travels only as the "action" parameter.
        AnalyticsFirebaseSupport.firebaseAnalytics.logEvent(category, bundle);
    }

    public static void trackScreenFirebase(String category)
    {

        logDebug("FIREBASE", "Arrivato a startTrackScreenFirebase: " + category);

        if (AnalyticsFirebaseSupport.firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, category);
            // The screen class is always reported as "MainActivity", whichever screen the caller
            // names.
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
            AnalyticsFirebaseSupport.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }


    /**
     * Enables or disables analytics collection and returns the given flag
     */
    public static boolean setFirebaseAutoTracking(boolean isAutoTrackingEnabled) {

        if(AnalyticsFirebaseSupport.firebaseAnalytics != null)
            AnalyticsFirebaseSupport.firebaseAnalytics.setAnalyticsCollectionEnabled(isAutoTrackingEnabled);

        // The flag is returned unchanged even when the instance is null and nothing was set.
        return isAutoTrackingEnabled;
    }

    /**
     * table becomes the event name as given, without the space replacement that trackEventFirebase
     * applies.
     */
    public static void sendBundle(Bundle bundleEvent,String table)
    {
        if (AnalyticsFirebaseSupport.firebaseAnalytics == null)
            return;
        logDebug("FIREBASE", "Sending to Firebase!: " + bundleEvent.toString());
        AnalyticsFirebaseSupport.firebaseAnalytics.logEvent(table, bundleEvent);
    }


    protected static void logDebug(String tag,String log){

        if(DEBUG_FIREBASE == true){
            Log.d(tag, log);
        }
    }


}
