package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;
import com.dropbox.core.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the Dropbox SDK's DownloadBuilder (not the vendor's code): copies a file of the
 * folder-backed StandInServer into the given stream.
 */
public class DownloadBuilder {
    private final String accessToken;
    private final String path;

    DownloadBuilder(String accessToken, String path) {
        this.accessToken = accessToken;
        this.path = path;
    }

    public Metadata download(OutputStream outputStream) throws DbxException, IOException {
        StandInServer.check(accessToken);
        File file = StandInServer.file(path);
        if (!file.isFile()) {
            throw new DbxException("path/not_file: " + path);
        }
        Files.copy(file.toPath(), outputStream);
        return new Metadata(file.getName());
    }
}
