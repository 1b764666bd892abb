package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;
import com.dropbox.core.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Dropbox SDK's files requests (not the vendor's code): lists, deletes, downloads
 * and uploads files and folders of the folder-backed StandInServer. A listing gives PAGE_SIZE
 * entries a page, sorted by name; its cursor is "offset:path".
 */
public class DbxUserFilesRequests {
    private static final int PAGE_SIZE = 5;
    private final String accessToken;

    public DbxUserFilesRequests(String accessToken) {
        this.accessToken = accessToken;
    }

    public ListFolderResult listFolder(String path) throws DbxException {
        return listPage(path, 0);
    }

    public ListFolderResult listFolderContinue(String cursor) throws DbxException {
        int colon = cursor == null ? -1 : cursor.indexOf(':');
        try {
            return listPage(cursor.substring(colon + 1), Integer.parseInt(cursor.substring(0, colon)));
        } catch (RuntimeException e) {
            throw new DbxException("reset: bad cursor " + cursor);
        }
    }

    private ListFolderResult listPage(String path, int start) throws DbxException {
        StandInServer.check(accessToken);
        String[] names = StandInServer.file(path).list();
        if (names == null) {
            // Failures here are plain DbxException with the error tag in the message, while the
            // Dropbox SDK throws typed subclasses such as ListFolderErrorException, which a catch
            // of that type will not see.
            throw new DbxException("path/not_folder: " + path);
        }
        List<String> visible = new ArrayList<String>(Arrays.asList(names));
        visible.remove(StandInServer.STATE_FOLDER);
        // Entries come sorted by name here, while the Dropbox service promises no order of
        // entries.
        visible.sort(null);
        int end = Math.min(start + PAGE_SIZE, visible.size());
        List<Metadata> entries = new ArrayList<Metadata>();
        for (String name : visible.subList(Math.min(start, end), end)) {
            entries.add(new Metadata(name));
        }
        return new ListFolderResult(entries, end + ":" + path, end < visible.size());
    }

    public Metadata delete(String path) throws DbxException {
        StandInServer.check(accessToken);
        File file = StandInServer.file(path);
        if (!file.exists() || file.equals(StandInServer.root())) {
            throw new DbxException("path_lookup/not_found: " + path);
        }
        if (!deleteAll(file)) {
            throw new DbxException("can't delete " + path);
        }
        return new Metadata(file.getName());
    }

    private static boolean deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        return file.delete();
    }

    public DownloadBuilder downloadBuilder(String path) {
        return new DownloadBuilder(accessToken, path);
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(accessToken, path);
    }
}
