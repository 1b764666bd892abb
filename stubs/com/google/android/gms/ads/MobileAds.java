package com.google.android.gms.ads;

// Stand-in for the Google Mobile Ads SDK's entry point: no ad network here, so nothing initializes
// and the listener is not called.

import android.content.Context;

public class MobileAds {

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(Object initializationStatus);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
