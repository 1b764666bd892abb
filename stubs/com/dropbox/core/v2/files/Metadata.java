package com.dropbox.core.v2.files;

/**
 * Stand-in for the Dropbox SDK's Metadata (not the vendor's code): an entry of a folder, a file or
 * a folder, by name.
 */
public class Metadata {
    private final String name;

    public Metadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
