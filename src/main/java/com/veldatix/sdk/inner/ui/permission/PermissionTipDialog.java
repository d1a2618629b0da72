package com.veldatix.sdk.inner.ui.permission;

import android.app.Activity;

import com.veldatix.sdk.inner.callback.PermissionCallback;

/**
 * Shown after a denial: explains again and asks again the same way.
 */
public class PermissionTipDialog extends PermissionRequestDialog {

    public PermissionTipDialog(Activity activity, String[] permissions, PermissionCallback callback) {
        super(activity, permissions, callback);
        // Set after super() returns and before onCreate reads them, so the retry text replaces the
        // first explanation.
        textName = "com_veldatix_sdk_permission_tip";
        buttonName = "com_veldatix_sdk_permission_retry";
    }
}
