/*
 * Sets up, in onCreate, the ad banner and interstitial, the billing helper and the other native
 * util classes. It then serves the game's calls for ads and purchases by forwarding them to these
 * objects. Answers to the game go through four static senders. Each sender posts a call to a
 * native method on a background HandlerThread, so the game receives answers on that thread, one at
 * a time in posting order, rather than on the UI thread. The handler is static and set by the
 * latest onCreate, while the thread is quit when the activity is destroyed.
 */
package com.qualedex.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Activity that sets up the services the native game uses (ads, billing, analytics) and sends the
 * game its answers on the game's OpenGL thread.
 */
public class UtilActivity extends Activity {
    /**
     * Product ids the game declared consumable and not consumable; isConsumable and
     * isNotConsumable only test membership, so an id in neither list gives false for both.
     */
    public ArrayList<String> _consumableInAppList = new ArrayList<>();
    public ArrayList<String> _notConsumableInAppList = new ArrayList<>();

    // The thread the answers to the game run on; the game's engine would run its OpenGL thread.
    private static Handler openGLHandler;
    private HandlerThread openGLThread;

    private MyBillingImpl billing;
    private AdView adView;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thread must be started before getLooper, which returns null for a thread that isn't
        // alive, leaving no looper to build the handler on.
        openGLThread = new HandlerThread("OpenGLThread");
        openGLThread.start();
        openGLHandler = new Handler(openGLThread.getLooper());

        NativeUtilsAdMob.configure(this);
        NativeUtilsBilling.configure(this);
        // NativeUtilsUserDefault keeps this activity as the context for its SharedPreferences
        // lookups, so those calls need this to have run first.
        NativeUtilsUserDefault.configure(this);
        AnalyticsFirebaseSupport.initTrackingFirebase(getApplicationContext());
        billing = new MyBillingImpl(this, null);

        // One request object serves both the banner load and the interstitial load.
        AdRequest adRequest = new AdRequest.Builder().build();
        // banner at the bottom of the screen, hidden until showAd; its place is grey until an ad loads
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(ConfigUtils.ADMOB_BANNER_ID);
        adView.setBackgroundColor(Color.DKGRAY);
        adView.setVisibility(View.GONE);
        // The banner gets the fixed BANNER size converted to this screen's pixels and is anchored
        // at the bottom centre over the content view.
        addContentView(adView, new FrameLayout.LayoutParams(AdSize.BANNER.getWidthInPixels(this),
                AdSize.BANNER.getHeightInPixels(this), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(ConfigUtils.ADMOB_INTERSTITIAL_ID);
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets messages that are already due run before the looper stops; responses
        // posted after that are not delivered.
        openGLThread.quitSafely();
        super.onDestroy();
    }

    public void showAd() {
        adView.setVisibility(View.VISIBLE);
    }

    public void hideAd() {
        adView.setVisibility(View.GONE);
    }

    /**
     * Shows the interstitial when one is loaded: 1 when shown, 0 when none is loaded.
     */
    public int showInterstitial() {
        // isLoaded stays false until the load started in onCreate finishes, so a call made soon
        // after launch returns 0.
        if (!interstitialAd.isLoaded())
            return 0;
        interstitialAd.show();
        return 1;
    }

    public void purchaseItem(String item_sku) {
        billing.launchPurchaseFlow(item_sku);
    }

    public void checkInAppItems(ArrayList<String> productIds) throws RemoteException, JSONException {
        billing.getProductDetails(productIds);
    }

    public void restorePurchases() {
        billing.queryPurchaseHistoryAsync();
    }

    public boolean checkProductInCache(String item_sku) {
        return billing.checkProductInCache(item_sku);
    }

    public boolean isConsumable(String item_sku) {
        return _consumableInAppList.contains(item_sku);
    }

    public boolean isNotConsumable(String item_sku) {
        return _notConsumableInAppList.contains(item_sku);
    }

    // The answers to the game, implemented by the game's native library
    private static native void nativeResponse(int code, int result);
    private static native void nativeResponseBilling(int code, int result, String data);
    private static native void nativeResponseRequestData(int code, int result, Object[] data);
    private static native void nativeResponseSubscriptionPurchase(int code, int result, String productId, String purchaseJson);

    public static void sendNativeResponseOnOpenGLThread(final int code, final int result) {
        // The lambda captures the arguments, so the native call gets the values passed here even
        // though it runs later on the other thread.
        openGLHandler.post(() -> nativeResponse(code, result));
    }

    public static void sendNativeResponseBillingOnOpenGLThread(final int code, final int result, final String data) {
        openGLHandler.post(() -> nativeResponseBilling(code, result, data));
    }

    public static void sendNativeResponseRequestDataOnOpenGLThread(final int code, final int result, final Object[] data) {
        // The same array object reaches the native side when the post runs, so the caller must not
        // change it after posting.
        openGLHandler.post(() -> nativeResponseRequestData(code, result, data));
    }

    public static void sendNativeResponseSubscriptionPurchaseOnOpenGLThread(final int code, final int result, final String productId, final String purchaseJson) {
        openGLHandler.post(() -> nativeResponseSubscriptionPurchase(code, result, productId, purchaseJson));
    }
}
