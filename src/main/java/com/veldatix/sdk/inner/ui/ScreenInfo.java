/*
 * Keeps process-wide display measurements in static fields that loadDisplayInfo fills and
 * BaseDialog reads when sizing dialogs. Until loadDisplayInfo runs, orientation stays -1 and the
 * sizes and density stay 0. Each later call overwrites all five values from the current default
 * display.
 */
package com.veldatix.sdk.inner.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;

public class ScreenInfo {
    /* 当前屏幕属性 */
    // 当前设备屏幕方向：-1 未知，0 横屏，1 竖屏
    public static int orientation = -1;
    // 当前设备屏幕宽度高度
    public static int screenWidth;
    public static int screenHeight;
    // 当前设备的密度和DPI
    public static float density;
    public static float densityDpi;

    public static boolean flagF = false;
    public static boolean flagG = false;

    public static String lastText = "";
    public static long lastTimestamp = 0L;
    public static HashMap<Long, String> downloadFileNames = new HashMap<>();

    /**
     * 确认并加载屏幕方向信息
     *
     * @param context
     */
    public static void loadDisplayInfo(Context context) {
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        // A display counts as landscape only when its width is strictly greater than its height:
        // 1920 by 1080 gives 0, while a square display gives 1.
        ScreenInfo.orientation = manager.getDefaultDisplay().getWidth() > manager
                .getDefaultDisplay().getHeight()
                ? 0
                : 1;

        ScreenInfo.screenWidth = manager.getDefaultDisplay().getWidth();
        ScreenInfo.screenHeight = manager.getDefaultDisplay().getHeight();

        DisplayMetrics dm = context.getApplicationContext().getResources()
                .getDisplayMetrics(); // 得到与分辨率相关的信息
        ScreenInfo.density = dm.density;
        ScreenInfo.densityDpi = dm.densityDpi;
    }

}
