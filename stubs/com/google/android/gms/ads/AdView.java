package com.google.android.gms.ads;

// Stand-in for the Google Mobile Ads SDK's banner view: no ad server here, so loadAd shows nothing.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
