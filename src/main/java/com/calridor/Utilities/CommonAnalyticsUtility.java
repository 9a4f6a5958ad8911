/*
 * Keeps process-wide analytics settings in static fields, an enabled flag and an application key,
 * set through static setters and shared by every caller.
 */
package com.calridor.Utilities;

import android.content.Context;

import java.util.Map;

public class CommonAnalyticsUtility {

    private static String APPLICATION_KEY;

    // Support or not for Analytics
    private static boolean sAnalyticsOpened = true;

    /**
     * Open or closed Analytics service.
     *
     * @param onAnalytics whether Analytics is on
     */
    public static void setOnAnalytics(boolean onAnalytics) {
        CommonAnalyticsUtility.sAnalyticsOpened = onAnalytics;
    }

    /**
     * Returns true until setOnAnalytics(false) is called; the flag lives only in memory, so a new
     * process starts with it on again.
     */
    public static boolean isAnalyticsOpened() {
        return sAnalyticsOpened;
    }

    public static void setAppKey(String appkey) {
        CommonAnalyticsUtility.APPLICATION_KEY = appkey;
    }

    public static void initialAds(Context context) {

    }

    public static void onPageView() {

    }

    protected static void sendEventNamed(String category, Map<String, String> parameter) {

    }

    public static void startSession(Context context) {
    }

    public static void stopSession(Context context) {
    }


}
