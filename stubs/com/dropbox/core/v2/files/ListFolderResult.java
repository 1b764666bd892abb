package com.dropbox.core.v2.files;

import java.util.List;

/**
 * Stand-in for the Dropbox SDK's ListFolderResult (not the vendor's code): one page of a folder's
 * entries, with the cursor that continues the listing.
 */
public class ListFolderResult {
    private final List<Metadata> entries;
    private final String cursor;
    private final boolean hasMore;

    public ListFolderResult(List<Metadata> entries, String cursor, boolean hasMore) {
        this.entries = entries;
        this.cursor = cursor;
        this.hasMore = hasMore;
    }

    public List<Metadata> getEntries() {
        return entries;
    }

    public String getCursor() {
        return cursor;
    }

    public boolean getHasMore() {
        return hasMore;
    }
}
