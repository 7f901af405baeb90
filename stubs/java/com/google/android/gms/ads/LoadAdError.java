// Stand-in for Google Mobile Ads (no ads SDK here): the stand-in's loads never fail.
package com.google.android.gms.ads;

public class LoadAdError {
}
