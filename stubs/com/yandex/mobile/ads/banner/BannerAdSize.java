package com.yandex.mobile.ads.banner;

// Stand-in for the Yandex Mobile Ads SDK's banner size: only the sticky size by width in dp, and its height.

import android.content.Context;

public class BannerAdSize {

    private final int widthDp;

    private BannerAdSize(int widthDp) {
        this.widthDp = widthDp;
    }

    public static BannerAdSize stickySize(Context context, int widthDp) {
        return new BannerAdSize(widthDp);
    }

    // A sticky banner here is always 50 dp tall, the least the SDK gives one.
    public int getHeightInPixels(Context context) {
        return Math.round(50 * context.getResources().getDisplayMetrics().density);
    }
}
