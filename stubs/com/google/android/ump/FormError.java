package com.google.android.ump;

// Stand-in for Google's User Messaging Platform error, as the consent stand-ins report it.

public class FormError {

    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    static FormError noServer() {
        return new FormError(2, "No consent server here");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
