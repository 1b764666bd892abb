package com.yandex.mobile.ads.common;

// Stand-in for the Yandex Mobile Ads SDK's load error, as the banner stand-in reports it.

public class AdRequestError {

    private final String description;

    public AdRequestError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
