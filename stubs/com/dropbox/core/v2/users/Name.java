package com.dropbox.core.v2.users;

/**
 * Stand-in for the Dropbox SDK's Name (not the vendor's code): the account's display name.
 */
public class Name {
    private final String displayName;

    public Name(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
