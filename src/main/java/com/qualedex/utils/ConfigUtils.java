package com.qualedex.utils;

/**
 * Settings shared by the utils: the kind of products sold, and the AdMob ad units (Google's
 * published sample ids).
 */
public class ConfigUtils {
    // true: the products are subscriptions; false: in-app products. MainActivity sets it.
    public static boolean IS_SUBSCRIPTION = false;

    /**
     * UtilActivity loads its banner and its interstitial from these two units in every onCreate.
     */
    public static final String ADMOB_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    public static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";
}
