/*
 * Requests Android runtime permissions through RxPermissions and checks whether they are already
 * held. A grant goes to the callback, while a refusal is handed to PermissionTipDialog together
 * with the same callback.
 */
package com.veldatix.sdk.inner.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.veldatix.sdk.inner.callback.PermissionCallback;
import com.veldatix.sdk.inner.ui.permission.PermissionTipDialog;

import io.reactivex.functions.Consumer;

public class PermissionUtil {

    /**
     * RxPermissions emits a single true only when all requested permissions are granted; a false
     * opens PermissionTipDialog, which receives the callback even when it is null.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, final PermissionCallback callback) {
        new RxPermissions(activity)
                .request(permissions)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            if (callback != null){
                                callback.onGranted();
                            }
                        } else {
                            new PermissionTipDialog(activity,permissions,callback).show();
                        }
                    }
                });
    }

    /**
     * True only when every permission in perms is granted. An empty array or an API level below
     * M always gives true.
     */
    public static boolean hasPermissions(Activity activity,String[] perms){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && perms.length > 0) {
            for (String perm : perms) {
                if( ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }else {
            return true;
        }
    }
}
