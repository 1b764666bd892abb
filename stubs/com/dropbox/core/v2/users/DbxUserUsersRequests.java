package com.dropbox.core.v2.users;

import com.dropbox.core.DbxException;
import com.dropbox.core.StandInServer;

/**
 * Stand-in for the Dropbox SDK's users requests (not the vendor's code): the account of the
 * folder-backed StandInServer, for a token it accepts.
 */
public class DbxUserUsersRequests {
    private final String accessToken;

    public DbxUserUsersRequests(String accessToken) {
        this.accessToken = accessToken;
    }

    public FullAccount getCurrentAccount() throws DbxException {
        StandInServer.check(accessToken);
        return new FullAccount(StandInServer.email(), new Name(StandInServer.displayName()));
    }
}
