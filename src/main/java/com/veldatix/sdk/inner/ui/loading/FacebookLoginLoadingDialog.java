/*
 * Logs in with a Facebook id and token on a worker thread and applies the outcome on the handler's
 * thread. onCreate registers the handler through ControlUI.setLoginHandler, then starts
 * FacebookLoginThread. The thread calls loginFacebook, stores a LoginResult and the email-bound
 * flag in the shared AppConfig, and posts facebookLoginOk or facebookLoginFailed through
 * ControlUI.loginHandler. On success the handler hides the loading view, sets facebookLogin and
 * reports a "facebook" login. On failure it clears facebookLogin, shows the main login dialog and
 * reports error -200.
 */
package com.veldatix.sdk.inner.ui.loading;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.veldatix.sdk.inner.base.LoginResult;
import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.net.ApiResponse;
import com.veldatix.sdk.inner.log.LogUtil;
import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;

import org.json.JSONObject;

public class FacebookLoginLoadingDialog extends LoadingBase {

    /**
     * Package-private and shared between threads: the worker writes errorMessage and the handler
     * reads it after the message arrives.
     */
    String facebookId = "";
    String facebookToken = "";
    String errorMessage = "";

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(android.os.Message msg) {

            // Same countdown tick as the other loading dialogs: obj is a Long of whole seconds,
            // and at 0 the handler resets countdownMillis and cancels the timer.
            if (msg.what == 65537) {
                long tempTime = (long) msg.obj;
                timeText.setText("(" + tempTime + ")s");

                if (tempTime <= 0) {
                    countdownMillis = 0;
                    stopCountdown();
                }
            }

            if (msg.what == facebookLoginOk) {

                ControlUI.getInstance().hideLoading();

                AppConfig appConfig = GameSdkCenter.getInstance().getSdkData();
                // Set only after the server accepted the login; the failure branch sets it back to
                // false, so a true from an earlier login does not survive a failed retry.
                appConfig.facebookLogin = true;

                ControlUI.getInstance().onLoginSuccess("facebook");
            } else if (msg.what == facebookLoginFailed) {
                AppConfig appConfig = GameSdkCenter.getInstance().getSdkData();
                appConfig.facebookLogin = false;
                // Unlike the email flow, failure returns to the main login dialog rather than a
                // provider-specific screen.
                ControlUI.getInstance().showDialog(context, ControlUI.DIALOG_TYPE.LOGIN_MAIN, "");
                GameSdkCenter.getInstance().notifyError(-200, errorMessage);
            }
        }
    };

    public FacebookLoginLoadingDialog(Context context, String facebookId, String token) {
        super(context, LOADING_TYPE.LOADING_LOGIN_FACEBOOK, "", context.getString(context.getResources().getIdentifier("com_veldatix_sdk_tip_login_facebook", "string", context.getPackageName())));

        this.context = context;

        this.facebookId = facebookId;
        this.facebookToken = token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the thread starts, because the thread sends through
        // ControlUI.loginHandler.
        ControlUI.setLoginHandler(handler);

        new FacebookLoginThread().start();
    }

    private class FacebookLoginThread extends Thread {
        public FacebookLoginThread() {
        }

        public void run() {
            Message message = new Message();
            try {
                ApiResponse response = GameSdkCenter.getInstance().getServiceHandler().loginFacebook(facebookId, facebookToken);

                JSONObject dataJson = null;
                int code = 0;
                // Without a response or state, code stays 0 and dataJson stays null, so the
                // request is treated as failed.
                if (response != null && response.state != null) {
                    code = response.state.optInt("code", 0);
                    errorMessage = response.state.optString("msg");
                    dataJson = response.data;
                }

                // Only code 1 with a non-null data object is success; any other code, e.g. 0 or
                // -1, takes the failure branch with the server's msg.
                if (dataJson != null && code == 1) {
                    String email = dataJson.optString("email");
                    String uid = dataJson.optString("uid");
                    String nickname = dataJson.optString("nick_name");
                    String profile = dataJson.optString("profile");
                    String sid = dataJson.optString("sid");

                    // Fields missing from data become empty strings through optString, not null.
                    LoginResult loginResult = new LoginResult();
                    loginResult.setEmail(email);
                    loginResult.setNickname(nickname);
                    loginResult.setUid(uid);
                    loginResult.setSid(sid);
                    loginResult.setProfile(profile);

                    AppConfig appConfig = GameSdkCenter.getInstance().getSdkData();
                    appConfig.loginResult = loginResult;

                    //返回的邮箱为 empty 表示未绑定邮箱，否则表示已绑定邮箱
                    if ("empty".equals(appConfig.loginResult.getEmail())) {
                        appConfig.emailBound = false;
                    } else {
                        appConfig.emailBound = true;
                    }

                    message.what = facebookLoginOk;
                    ControlUI.loginHandler.sendMessage(message);

                } else {
                    //处理登录返回是空的情况
                    message.what = facebookLoginFailed;
                    // obj mirrors errorMessage, but the handler reads the field, not obj.
                    message.obj = errorMessage;
                    ControlUI.loginHandler.sendMessage(message);
                }
            } catch (Exception e) {
                // The catch path sets no obj; the handler still gets this text through
                // errorMessage.
                errorMessage = context.getString(context.getResources().getIdentifier("com_veldatix_sdk_tip_login_exception", "string", context.getPackageName()));
                LogUtil.e(errorMessage);

                message.what = facebookLoginFailed;
                ControlUI.loginHandler.sendMessage(message);
                e.printStackTrace();
            }
        }
    }
}
