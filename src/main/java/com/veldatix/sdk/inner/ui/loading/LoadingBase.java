/*
 * Base for the SDK's loading dialogs: a fullscreen dialog that can't be cancelled, pinned to the
 * top of the screen, with a welcome line, a switch link and a countdown label. Subclasses pass a
 * loading type and text, and call super.onCreate first so the layout and views exist before they
 * register handlers. It also holds the shared message codes that login threads post and subclass
 * handlers match. It keeps the timer state for the countdown, which stopCountdown clears.
 */
package com.veldatix.sdk.inner.ui.loading;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.ui.ResourceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingBase extends Dialog {

    public static enum LOADING_TYPE {LOADING_LOGIN_VISITOR, LOADING_LOGIN_EMAIL, LOADING_LOGIN_FACEBOOK, LOADING_LOGIN_GOOGLE}

    /**
     * Used for resource lookups and for reopening dialogs from the click listener; the login
     * subclasses also set it in their constructors.
     */
    protected Context context;

    LOADING_TYPE loadingType;
    protected String title, message;

    public LinearLayout loadingLayout;
    public TextView welcomeText;
    public TextView switchText;
    public TextView timeText;
    public Timer timer;
    public TimerTask timerTask;
    String tipText = "";
    /**
     * Milliseconds left; 0 means no tick has run, and the next tick starts from 3000.
     */
    public long countdownMillis = 0;


    /**
     * Taken when the dialog is created.
     */
    protected long startTime;

    /**
     * Codes posted to the login handlers. They are instance fields, so each dialog carries its own
     * copy of the same values; countdown ticks use 65537 instead.
     */
    public int visitorLoginOk = 1001;
    public int visitorLoginFailed = 1002;
    public int emailLoginOk = 1003;
    public int emailLoginFailed = 1004;
    public int facebookLoginOk = 1005;
    public int facebookLoginFailed = 1006;

    public int googleLoginOk = 1007;
    public int googleLoginFailed = 1008;
    public int messageCode1009 = 1009;
    public int messageCode1010 = 1010;
    public int messageCode1011 = 1011;
    public int messageCode1012 = 1012;
    public int messageCode1013 = 1013;
    public int messageCode1014 = 1014;
    public int messageCode1015 = 1015;
    public int messageCode1016 = 1016;


    public LoadingBase(Context context, LOADING_TYPE type, String title, String msg) {
        // The dialog theme is looked up by name at runtime rather than through R.
        super(context, ResourceUtil.getResourceId("loading_dialog", "style"));
        this.context = context;
        this.loadingType = type;
        this.title = title;
        this.message = msg;
    }

    private void initViews() {

        // Views are found by resource name, so the layout must define these ids, or the casts and
        // the click listener get null.
        loadingLayout = (LinearLayout) findViewById(ResourceUtil.getResourceId("ll_loading", "id"));
        welcomeText = (TextView) findViewById(ResourceUtil.getResourceId("tv_loading_welcome", "id"));
        switchText = (TextView) findViewById(ResourceUtil.getResourceId("tv_loading_switch", "id"));
        timeText = (TextView) findViewById(ResourceUtil.getResourceId("tv_loading_time", "id"));

        // Tapping the switch text stops any countdown and returns to the main login dialog.
        switchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCountdown();//停止倒计时
                ControlUI.getInstance().showDialog(context, ControlUI.DIALOG_TYPE.LOGIN_MAIN, "");
            }
        });
    }

    public void stopCountdown() {
        // Both objects are nulled after cancel, so a second call, e.g. from the switch listener
        // and then a zero tick, does nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public void startCountdown(final Handler handler) {
        // Each run moves countdownMillis one step: 0 becomes 3000, then 2000, 1000 and 0, and obj
        // carries whole seconds, so handlers see 3, 2, 1, 0. A run at 0 would start over at 3000,
        // which is why the handlers stop the timer there.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (countdownMillis == 0L) {
                    countdownMillis = 3000;
                } else {
                    countdownMillis = countdownMillis - 1000;
                }

                Message message = new Message();
                message.what = 65537;
                // The long quotient is autoboxed to Long, which the handlers unbox with (long)
                // msg.obj.
                message.obj = countdownMillis / 1000;
                // With a null handler the post is skipped but the count still advances.
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }
        };

        timer = new Timer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        // The layout must be set before initViews, which looks up views in it.
        setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_loading", "layout"));
        this.setCanceledOnTouchOutside(false);

        // Neither the back key nor an outside touch closes the dialog; it closes only from code.
        this.setCancelable(false);
        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On KitKat and later a focused window uses sticky immersive mode so the bars stay hidden;
        // losing focus, or an older version, falls back to the plain fullscreen flag.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(uiOption);

        } else {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }



    @Override
    public void show() {
        super.show();
        // Attributes are changed after super.show, once the dialog window exists: full width,
        // content height, aligned to the top.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        if (loadingType == LOADING_TYPE.LOADING_LOGIN_VISITOR) {
            //游客身份

        } else if (loadingType == LOADING_TYPE.LOADING_LOGIN_EMAIL) {


        }
    }
}
