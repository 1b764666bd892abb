package com.yandex.mobile.ads.common;

// Stand-in for the Yandex Mobile Ads SDK's impression data: never reported, as no ad is shown.

public interface ImpressionData {
}
