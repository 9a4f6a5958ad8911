package com.calridor.Utilities;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public class AdvertiseHelper {

    private static final String TAG = "AdvertiseHelper";

    /**
     * Both keys are static, so one value is shared by every caller; each stays null until its
     * change method is called.
     */
    private static String MM_BANNER_KEY;
    private static String MM_INTERSTITIAL_KEY;

    private AdvertiseHelper() {
    }

    public static AdvertiseHelper getInstance() {
        return null;
    }

    /**
     * Sets the banner key at run time.
     *
     * @param adKey the banner ad key
     */
    public static void changeBannerKey(String adKey) {
        // Each call replaces the previous banner key.
        AdvertiseHelper.MM_BANNER_KEY = adKey;

    }

    /**
     * Sets the interstitial ad key at run time.
     *
     * @param adKey the interstitial ad key
     */
    public static void changeInterstitialKey(String adKey) {
        AdvertiseHelper.MM_INTERSTITIAL_KEY = adKey;
    }

    /**
     * Returns the banner key set at run time.
     *
     * @return the banner ad key
     */
    public static String getBannerKey() {

        // Returns null if changeBannerKey has not been called.
        return MM_BANNER_KEY;
    }

    /**
     * Returns the interstitial ad key set at run time.
     *
     * @return the interstitial ad key
     */
    public static String getInterstitialKey() {
        // Returns null if changeInterstitialKey has not been called.
        return MM_INTERSTITIAL_KEY;
    }

    public void initializeInterstitialAd(Context context, String adKey) {


    }

    public void fetchInterstitialAd() {


    }

    public void displayInterstitialAd() {

    }

    public static void showBannerAds(Context context, ViewGroup containerView, String adKey) {

    }

    public void showInterstitialAd(Activity activity, String adKey) {


    }


}
