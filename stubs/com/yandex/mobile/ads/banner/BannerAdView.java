package com.yandex.mobile.ads.banner;

// Stand-in for the Yandex Mobile Ads SDK's banner view: no ad server here; loadAd reports a failed load.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerAdEventListener listener;
    private BannerAdSize adSize;
    private String adUnitId;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(BannerAdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    // Like the real SDK offline: the failure arrives later, on the main thread.
    public void loadAd(AdRequest request) {
        handler.post(() -> {
            if (listener != null) listener.onAdFailedToLoad(new AdRequestError("No ad server for unit " + adUnitId));
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
