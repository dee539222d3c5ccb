package com.caldedex.app;

/**
 * Static and not final, so any code can reassign these values at runtime.
 */
public class AdConfig {

    public static String appId = "YOUR_ADMOB_APP_ID";
    public static String testAdUnitId = "ca-app-pub-3940256099942544/5224354917";
    public static String adUnitId = "YOUR_ADMOB_AD_UNIT_ID";
    public static String accessCode = "YOUR_ACCESS_CODE";
    /** Google's sample banner unit, used when the server names none. */
    public static String DEFAULT_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
}
