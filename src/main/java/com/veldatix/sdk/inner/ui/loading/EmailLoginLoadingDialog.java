/*
 * Runs an email-and-password login off the UI thread and turns its result into SDK state and UI
 * changes. onCreate passes this dialog's handler to ControlUI.setLoginHandler and then starts
 * EmailLoginThread. The thread calls loginEmail, stores a LoginResult in the shared AppConfig and
 * posts emailLoginOk or emailLoginFailed through ControlUI.loginHandler. The handler runs on the
 * looper of the thread that built the dialog. It either stores the credentials and reports
 * success, or reopens the email login dialog and reports error -200. errorMessage is written by
 * the worker thread and read by the handler after the message arrives.
 */
package com.veldatix.sdk.inner.ui.loading;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.base.LoginResult;
import com.veldatix.sdk.inner.net.ApiResponse;
import com.veldatix.sdk.inner.log.LogUtil;
import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.utils.AccountStore;

import org.json.JSONObject;

public class EmailLoginLoadingDialog extends LoadingBase {

    /**
     * Kept so the handler can save them into the current account and the account store once the
     * server accepts the login.
     */
    private String email = "";
    private String password = "";
    private String errorMessage = "";

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(android.os.Message msg) {

            // Countdown tick posted by the LoadingBase timer task; obj is a boxed long count of
            // whole seconds, e.g. 3000 ms arrives as 3. Reaching 0 stops the timer, so the task
            // does not wrap back to 3000.
            if (msg.what == 65537) {
                long tempTime = (long) msg.obj;
                timeText.setText("(" + tempTime + ")s");
                if (tempTime <= 0) {
                    countdownMillis = 0;
                    stopCountdown();
                }
            }

            if (msg.what == emailLoginOk) {

                stopCountdown();
                ControlUI.getInstance().hideLoading();

                // Credentials reach the shared config only after success, so a failed attempt
                // leaves the previous account in place.
                AppConfig appConfig = GameSdkCenter.getInstance().getSdkData();
                appConfig.currentAccount.setEmail(email);
                appConfig.currentAccount.setPassword(password);

                //保存当前账号
                AccountStore.saveAccount(context, appConfig.accounts, email, password);

                ControlUI.getInstance().onLoginSuccess("email");
            } else if (msg.what == emailLoginFailed) {
                stopCountdown();

                // On failure the user goes back to the email login dialog, and the error callback
                // gets the server's msg or the exception text.
                ControlUI.getInstance().showDialog(context, ControlUI.DIALOG_TYPE.LOGIN_EMAIL, "");
                GameSdkCenter.getInstance().notifyError(-200, errorMessage);
            }
        }
    };

    public EmailLoginLoadingDialog(Context context, String email,
                                   String password) {
        // The loading text comes from a string resource looked up by name in the host package.
        super(context, LOADING_TYPE.LOADING_LOGIN_EMAIL, "", context.getString(context.getResources().getIdentifier("com_veldatix_sdk_tip_login_email", "string", context.getPackageName())));
        this.context = context;
        this.email = email;
        this.password = password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the thread starts, since the thread posts its outcome through
        // ControlUI.loginHandler and not through this field.
        ControlUI.setLoginHandler(handler);

        new EmailLoginThread().start();
    }

    private class EmailLoginThread extends Thread {
        public EmailLoginThread() {
        }

        public void run() {

            Message message = new Message();
            try {
                ApiResponse response = GameSdkCenter.getInstance().getServiceHandler().loginEmail(email, password);

                int code = 0;
                JSONObject dataJson = null;
                // A null response or state leaves code at 0, which forces the failure branch
                // below.
                if (response != null && response.state != null) {
                    code = response.state.optInt("code", 0);
                    errorMessage = response.state.optString("msg");
                    dataJson = response.data;
                }

                // Success needs both code 1 and a data object; code 1 with no data still counts as
                // failure.
                if (dataJson != null && code == 1) {

                    String mail = dataJson.optString("email");
                    String uid = dataJson.optString("uid");
                    String nickname = dataJson.optString("nick_name");
                    String profile = dataJson.optString("profile");
                    String sid = dataJson.optString("sid");

                    LoginResult loginResult = new LoginResult();

                    loginResult.setEmail(mail);
                    loginResult.setNickname(nickname);
                    loginResult.setUid(uid);
                    loginResult.setSid(sid);
                    loginResult.setProfile(profile);

                    AppConfig appConfig = GameSdkCenter.getInstance().getSdkData();
                    appConfig.loginResult = loginResult;

                    // The server sends the literal "empty" when no email is bound. A missing key
                    // makes optString return an empty string, which is not "empty", so emailBound
                    // becomes true.
                    if ("empty".equals(appConfig.loginResult.getEmail())) {
                        appConfig.emailBound = false;
                    } else {
                        appConfig.emailBound = true;
                    }

                    message.what = emailLoginOk;
                    ControlUI.loginHandler.sendMessage(message);
                } else {
                    //处理登录返回是空的情况
                    message.what = emailLoginFailed;
                    message.obj = errorMessage;
                    ControlUI.loginHandler.sendMessage(message);
                }
            } catch (Exception e) {
                // Any exception, such as a network or JSON error, is reported with the generic
                // login-exception text instead of a server message.
                errorMessage = context.getString(context.getResources().getIdentifier("com_veldatix_sdk_tip_login_exception", "string", context.getPackageName()));
                LogUtil.e(errorMessage);
                message.what = emailLoginFailed;
                ControlUI.loginHandler.sendMessage(message);
                e.printStackTrace();
            }
        }
    }

}
