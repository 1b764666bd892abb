/*
 * Callback that LogicDropbox notifies on the listener activity's UI thread.
 */
package com.veltaza.passbook.sync;

import android.app.Activity;

public interface DropboxInfoListener {
    void dropboxInfoUpdated();
    Activity getActivity();
}
