/*
 * Looks up resources by name in the package that GameSdkCenter reports, using its Context.
 * getIdentifier returns 0 for an unknown name or type, so getResourceId then yields 0 and
 * getStringResource's getString(0) throws Resources.NotFoundException.
 */
package com.veldatix.sdk.inner.ui;

import android.content.Context;

import com.veldatix.sdk.inner.platform.GameSdkCenter;

public class ResourceUtil {
    public static int getResourceId(String resName, String resType) {
        Context context = GameSdkCenter.getInstance()
                .getContext();
        String packageName = GameSdkCenter.getInstance()
                .getPackageName();
        return context.getResources().getIdentifier(resName, resType,
                packageName);
    }

    public static String getStringResource(String name) {
        Context context = GameSdkCenter.getInstance()
                .getContext();
        String packageName = GameSdkCenter.getInstance()
                .getPackageName();
        int id = context.getResources().getIdentifier(name, "string", packageName);
        return context.getString(id);
    }
}
