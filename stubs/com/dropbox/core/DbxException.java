package com.dropbox.core;

/**
 * Stand-in for the Dropbox SDK's DbxException (not the vendor's code): the checked error of every
 * call that the stand-in server refuses or fails.
 */
public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }

    public DbxException(String message, Throwable cause) {
        super(message, cause);
    }
}
