package com.yandex.mobile.ads.banner;

// Stand-in for the Yandex Mobile Ads SDK's banner size: only the sticky size by width in dp.

import android.content.Context;

public class BannerAdSize {

    private final int widthDp;

    private BannerAdSize(int widthDp) {
        this.widthDp = widthDp;
    }

    public static BannerAdSize stickySize(Context context, int widthDp) {
        return new BannerAdSize(widthDp);
    }
}
