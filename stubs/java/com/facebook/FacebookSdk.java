// Stand-in for the Facebook SDK's entry point: keeps the application context; nothing else to set up offline.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
