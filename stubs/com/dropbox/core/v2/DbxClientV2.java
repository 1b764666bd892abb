package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.auth.DbxUserAuthRequests;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.users.DbxUserUsersRequests;

/**
 * Stand-in for the Dropbox SDK's DbxClientV2 (not the vendor's code): a client of the folder-backed
 * StandInServer. Every call sends the access token, which the server must have granted.
 */
public class DbxClientV2 {
    private final DbxUserFilesRequests files;
    private final DbxUserUsersRequests users;
    private final DbxUserAuthRequests auth;

    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        files = new DbxUserFilesRequests(accessToken);
        users = new DbxUserUsersRequests(accessToken);
        auth = new DbxUserAuthRequests(accessToken);
    }

    public DbxUserFilesRequests files() {
        return files;
    }

    public DbxUserUsersRequests users() {
        return users;
    }

    public DbxUserAuthRequests auth() {
        return auth;
    }
}
