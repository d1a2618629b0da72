/*
 * Handles a broadcast carrying a DownloadManager download id. If ScreenInfo.downloadFileNames
 * holds that id, it builds the path "download/<mapped name>" under external storage, passes the
 * file to AccountStore.installApk and removes the id from the map.
 */
package com.veldatix.sdk.inner.service;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.veldatix.sdk.inner.ui.ScreenInfo;
import com.veldatix.sdk.inner.utils.AccountStore;

import java.io.File;

public class InstallApkReceiver extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra yields -1, which is acted on only if the map happens to
        // hold -1 as a key.
        long enqueueId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (ScreenInfo.downloadFileNames.keySet().contains(enqueueId)) {
            File file = new File(Environment.getExternalStorageDirectory() + "/download/" + ScreenInfo.downloadFileNames.get(enqueueId));
            AccountStore.installApk(file, context);
            // Removing the id means a second broadcast for the same download does nothing.
            ScreenInfo.downloadFileNames.remove(enqueueId);
        }
    }
}
