/*
 * Fetches the advertising id and the limit-ad-tracking flag by binding to the Play services
 * identifier service and making two raw Binder calls on its binder: code 1 returns the id string,
 * and code 2, sent with an int argument of 1, returns the flag as an int. getAdvertisingInfo waits
 * for the binder, runs both calls through transact, and unbinds in a finally block once binding
 * has succeeded.
 */
package com.veldatix.sdk.inner.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Reads the advertising id from Google Play services' identifier service. */
public class AdvertisingHelper {
    private static final String TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static final class AdvertisingInfo {
        private final String id;
        private final boolean limitAdTracking;

        AdvertisingInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    /** Blocks up to 10 s; never call it on the main thread. */
    public static AdvertisingInfo getAdvertisingInfo(Context context) throws Exception {
        // ServiceConnection callbacks run on the main thread, so blocking that thread here would
        // keep the binder from arriving until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("getAdvertisingInfo must not run on the main thread");
        // Capacity is one and the callback uses offer, so a repeated connect callback is dropped
        // at once rather than blocking the main thread.
        final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                queue.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            throw new IOException("cannot bind the advertising id service");
        try {
            // Returns null after 10 seconds without a connection; the finally block still unbinds.
            IBinder binder = queue.poll(10, TimeUnit.SECONDS);
            if (binder == null) throw new TimeoutException("advertising id service timed out");
            Parcel reply = transact(binder, 1, false);
            String id = reply.readString();
            reply.recycle();
            reply = transact(binder, 2, true);
            // Any non-zero int means tracking is limited.
            boolean limit = reply.readInt() != 0;
            reply.recycle();
            return new AdvertisingInfo(id, limit);
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Returns the reply Parcel already past its status header. The caller reads and recycles the
     * reply, and the request Parcel is recycled here.
     */
    private static Parcel transact(IBinder binder, int code, boolean withArg) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(TOKEN);
            if (withArg) data.writeInt(1);
            binder.transact(code, data, reply, 0);
            // Rethrows an exception that the service reported; otherwise skips the header so the
            // next read is the result.
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }
}
