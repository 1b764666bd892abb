package com.dropbox.core.v2.files;

/**
 * Stand-in for the Dropbox SDK's WriteMode (not the vendor's code): the one mode the app uses,
 * an upload replacing any file of that name.
 */
public enum WriteMode {
    OVERWRITE
}
