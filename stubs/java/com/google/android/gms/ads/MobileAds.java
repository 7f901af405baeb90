// Stand-in for Google Mobile Ads (no ads SDK here): there is no ad server to configure.
package com.google.android.gms.ads;

public class MobileAds {
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
