/*
 * Callbacks a screen registers to receive sync progress and completion.
 */
package com.veltaza.passbook.sync;

import android.app.Activity;

public interface SyncStatusListener {

    Activity getActivity();
    void onSyncDataCompletionPercent(int percent);
    void onSyncDataFinish();
}
