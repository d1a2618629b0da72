// Stand-in for RxPermissions (not on Maven Central): asks Android and emits whether all permissions were granted.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {
    public static final int REQUEST_CODE = 42;
    private static ObservableEmitter<Boolean> pending;
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            boolean all = true;
            for (String p : permissions)
                all &= activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
            if (all) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            synchronized (RxPermissions.class) {
                // One pending request at a time: a newer one replaces an older, which then never
                // emits, while RxPermissions keeps a subject per permission.
                pending = emitter;
            }
            activity.requestPermissions(permissions, REQUEST_CODE);
        });
    }

    // the activity forwards its onRequestPermissionsResult here
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ObservableEmitter<Boolean> emitter;
        synchronized (RxPermissions.class) {
            if (requestCode != REQUEST_CODE || pending == null) return;
            emitter = pending;
            pending = null;
        }
        boolean all = grantResults.length > 0;
        for (int r : grantResults) all &= r == PackageManager.PERMISSION_GRANTED;
        emitter.onNext(all);
        emitter.onComplete();
    }
}
