package com.yandex.mobile.ads.common;

// Stand-in for the Yandex Mobile Ads SDK's ad request: carries nothing, as no ad server is asked.

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
