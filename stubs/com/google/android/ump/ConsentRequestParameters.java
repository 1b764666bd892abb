package com.google.android.ump;

// Stand-in for Google's User Messaging Platform request parameters: carries nothing.

public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
