package com.qualedex.utils;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Stand-in for the game's native library, which is not in this repository: a Robolectric shadow
 * of UtilActivity whose natives, the answers to the game, only log each call under the tag
 * "NativeGame", as "name(arguments)".
 */
@Implements(UtilActivity.class)
public class ShadowUtilActivity extends ShadowActivity {
    public static final String TAG = "NativeGame";

    @Implementation
    protected static void nativeResponse(int code, int result) {
        Log.i(TAG, "nativeResponse(" + code + ", " + result + ")");
    }

    @Implementation
    protected static void nativeResponseBilling(int code, int result, String data) {
        Log.i(TAG, "nativeResponseBilling(" + code + ", " + result + ", " + data + ")");
    }

    @Implementation
    protected static void nativeResponseRequestData(int code, int result, Object[] data) {
        Log.i(TAG, "nativeResponseRequestData(" + code + ", " + result + ", " + Arrays.toString(data) + ")");
    }

    @Implementation
    protected static void nativeResponseSubscriptionPurchase(int code, int result, String productId, String purchaseJson) {
        Log.i(TAG, "nativeResponseSubscriptionPurchase(" + code + ", " + result + ", " + productId + ", " + purchaseJson + ")");
    }
}
