package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;
import com.dropbox.core.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the Dropbox SDK's UploadBuilder (not the vendor's code): writes the stream whole to
 * a file of the folder-backed StandInServer, creating its folders. The file is written aside and
 * moved into place, so a reader never sees half of it.
 */
public class UploadBuilder {
    private final String accessToken;
    private final String path;

    UploadBuilder(String accessToken, String path) {
        this.accessToken = accessToken;
        this.path = path;
    }

    public UploadBuilder withMode(WriteMode mode) {
        return this;
    }

    public Metadata uploadAndFinish(InputStream inputStream) throws DbxException, IOException {
        StandInServer.check(accessToken);
        File file = StandInServer.file(path);
        if (file.isDirectory()) {
            throw new DbxException("path/conflict/folder: " + path);
        }
        file.getParentFile().mkdirs();
        File temp = File.createTempFile("upload", null, StandInServer.stateFolder());
        try {
            Files.copy(inputStream, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temp.delete();
        }
        return new Metadata(file.getName());
    }
}
