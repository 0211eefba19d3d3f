/*
 * Static bridge that forwards native billing requests to the activity stored by configure:
 * purchase, product queries and restore are posted to the UI thread, while the cache check and the
 * consumable lists run on the caller's thread. configure must run before any other method, since
 * each reads the static context or app field.
 */
package com.qualedex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;

public class NativeUtilsBilling {
    private static Context context;
    private static NativeUtilsBilling instance;
    private static UtilActivity app;

    public static NativeUtilsBilling sharedInstance () {
        if (null == instance) {
            instance = new NativeUtilsBilling();
        }
        return instance;
    }

    /**
     * The context must be a UtilActivity or the cast throws ClassCastException; both fields then
     * refer to the same object.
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
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMessage);
        builder.setNeutralButton(context.getResources().getString(android.R.string.ok), null);
        builder.create().show();
    }

    public static void purchaseProduct(final String item_sku) {
        app.runOnUiThread(() -> app.purchaseItem(item_sku));
    }

    public static void requestDataForProducts(final Object list) {
        app.runOnUiThread(() -> {
            // Only RemoteException and JSONException are caught, the checked exceptions
            // checkInAppItems can throw; each is printed and otherwise dropped.
            try {
                ArrayList<String> productIds = (ArrayList<String>) list;
                app.checkInAppItems(productIds);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    public static void startRestorePurchases() {
        app.runOnUiThread(() -> app.restorePurchases());
    }

    /**
     * Runs on the caller's thread and returns the activity's answer directly.
     */
    public static boolean checkProductInCache(String productId) {
        return app.checkProductInCache(productId);
    }

    /**
     * The cast stores the same list object, not a copy, so later changes to it reach the activity.
     */
    public static void setConsumableInAppList(final Object list) {
        app._consumableInAppList = (ArrayList<String>) list;
    }

    public static void setNotConsumableInAppList(final Object list) {
        app._notConsumableInAppList = (ArrayList<String>) list;
    }
}
