package com.dropbox.core;

/**
 * Stand-in for the Dropbox SDK's DbxRequestConfig (not the vendor's code): holds the client
 * identifier; the stand-in server needs nothing else from it.
 */
public class DbxRequestConfig {
    private final String clientIdentifier;

    private DbxRequestConfig(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder(clientIdentifier);
    }

    public static class Builder {
        private final String clientIdentifier;

        private Builder(String clientIdentifier) {
            this.clientIdentifier = clientIdentifier;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig(clientIdentifier);
        }
    }
}
