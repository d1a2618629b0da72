package com.veldatix.sdk.inner.base;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.utils.AccountStore;

/**
 * Process-wide singleton. The channel methods read preferences through GameSdkCenter's context, so
 * that context must be set before they are called.
 */
public class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return instance;
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    /** The raw (encoded) channel string. */
    public String getUnDecryptChannel() {
        return AccountStore.readValue(GameSdkCenter.getInstance().getContext(), "u8channel_");
    }

    /** The channel is encoded and no decoder is written; the caller sends "" for null. */
    public String getDecryptChannel() {
        return null;
    }

    /** The channel saved the first time it is asked. */
    public String getOldChannel() {
        Context context = GameSdkCenter.getInstance().getContext();
        String old = AccountStore.readValue(context, "oldChannel");
        // Once a non-empty value is saved, later changes to u8channel_ no longer change the
        // result. While the raw channel is empty, "" is saved and the copy is tried again on the
        // next call.
        if (TextUtils.isEmpty(old)) {
            old = getUnDecryptChannel();
            AccountStore.save(context, "oldChannel", old);
        }
        return old;
    }
}
