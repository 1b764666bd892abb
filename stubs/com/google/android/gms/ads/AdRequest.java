package com.google.android.gms.ads;

// Stand-in for the Google Mobile Ads SDK's ad request: carries nothing, as no ad server is asked.

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
