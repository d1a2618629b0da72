/*
 * Single-method callback that PermissionRequestDialog passes on to
 * PermissionUtil.requestPermissions.
 */
package com.veldatix.sdk.inner.callback;

public interface PermissionCallback {
    void onGranted();
}
