package com.dropbox.core.v2.auth;

import com.dropbox.core.DbxException;
import com.dropbox.core.StandInServer;

/**
 * Stand-in for the Dropbox SDK's auth requests (not the vendor's code): revokes the client's token
 * on the folder-backed StandInServer.
 */
public class DbxUserAuthRequests {
    private final String accessToken;

    public DbxUserAuthRequests(String accessToken) {
        this.accessToken = accessToken;
    }

    public void tokenRevoke() throws DbxException {
        StandInServer.revokeToken(accessToken);
    }
}
