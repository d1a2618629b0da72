/*
 * Performs a Google sign-in on a background thread while a loading view is shown, then hands the
 * outcome back through a Handler. onCreate registers this view's handler with ControlUI before it
 * starts the worker. The worker calls the service handler's loginGoogle with the account given to
 * the constructor. On success it builds a LoginResult, stores it in the shared SDK config and
 * posts googleLoginOk to ControlUI.uiHandler; otherwise it posts googleLoginFailed. The handler
 * then either hides the loading view and reports success, or reopens the main login dialog and
 * reports the error. errorMessage is written by the worker and read by the handler, so the worker
 * must set it before posting.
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
import com.veldatix.sdk.inner.net.ApiResponse;
import com.veldatix.sdk.inner.log.LogUtil;
import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;

import org.json.JSONObject;

public class GoogleLoginLoading extends LoadingBase
{
    /**
     * Holds the failure text passed to notifyError. It stays "" when the response or its state is
     * null, so the error is then reported with an empty message.
     */
    String errorMessage = "";
    private com.veldatix.sdk.inner.base.GoogleAccount loginInfo;

    /**
     * Handles countdown ticks and the two login outcomes. A tick message must carry a Long in obj,
     * or the cast throws.
     */
    @SuppressLint("HandlerLeak")
    private  Handler handler = new Handler()
    {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg)
        {
            // countdown tick
            if (msg.what == 65537)
            {
                long countdown = (long) msg.obj;
                timeText.setText("(" + countdown + ")s");

                // When the countdown reaches zero or below, the handler only clears
                // countdownMillis and stops the countdown; no login outcome is sent from here.
                if (countdown <= 0)
                {
                    countdownMillis = 0;

                    stopCountdown();
                }
            }

            if (msg.what == googleLoginOk)
            {
                ControlUI.getInstance().hideLoading();
                // LoginSuccessLoading.finishLogin reads bindPrompted and skips the bind-email
                // dialog when it is true. Setting it here therefore suppresses that dialog after a
                // Google login, and the failure branch resets it to false.
                GameSdkCenter.getInstance().getSdkData().bindPrompted = true;
                ControlUI.getInstance().onLoginSuccess("google");
            }
            else if (msg.what == googleLoginFailed)
            {
                GameSdkCenter.getInstance().getSdkData().bindPrompted = false;
                ControlUI.getInstance().showDialog(context,
                        ControlUI.DIALOG_TYPE.LOGIN_MAIN, "");
                GameSdkCenter.getInstance().notifyError(-200, errorMessage);
            }
        }
    };

    public GoogleLoginLoading(Context context,
                             com.veldatix.sdk.inner.base.GoogleAccount loginInfo)
    {
        // The tip string is looked up by name at runtime. If the resource is missing,
        // getIdentifier returns 0 and getString throws Resources.NotFoundException.
        super(context, LOADING_TYPE.LOADING_LOGIN_GOOGLE, "",
                context.getString(context
                        .getResources()
                        .getIdentifier("com_veldatix_sdk_tip_login_google", "string",
                                context.getPackageName())));
        this.context = context;
        this.loginInfo = loginInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The handler is registered before the worker starts, so it is already in place when a
        // result comes back.
        ControlUI.setHandler(handler);

        new GoogleLoginTask().start();
    }

    private class GoogleLoginTask extends Thread
    {
        public GoogleLoginTask()
        {
        }

        @Override
        public void run()
        {
            // One Message is built up front and filled in for whichever outcome occurs.
            Message msg = new Message();
            try
            {
                // status starts at 0, so a null response or a missing state falls through to the
                // failure branch.
                int status = 0;
                JSONObject data = null;

                ApiResponse result = GameSdkCenter.getInstance()
                        .getServiceHandler().loginGoogle(loginInfo);

                if (result != null && result.state != null)
                {
                    // Only code 1 counts as success. A missing "code" becomes 0, which is failure.
                    status = result.state.optInt("code", 0);
                    errorMessage = result.state.optString("msg");
                    data = result.data;
                }

                // Success needs both a data object and status 1; a response with code 1 but no
                // data still fails.
                if(null != data && status == 1)
                {
                    String email = data.optString("email");
                    String uid = data.optString("uid");
                    String nickname = data.optString("nick_name");
                    String profileUrl = data.optString("profile");
                    String sid = data.optString("sid");

                    LoginResult loginResult = new LoginResult();
                    loginResult.setEmail(email);
                    loginResult.setNickname(nickname);
                    loginResult.setUid(uid);
                    loginResult.setSid(sid);
                    loginResult.setProfile(profileUrl);

                    com.veldatix.sdk.inner.base.AppConfig sdkData = GameSdkCenter
                            .getInstance().getSdkData();
                    sdkData.loginResult = loginResult;

                    // Only the literal "empty" marks the email as unbound. Any other value,
                    // including an empty string from a missing "email" key, sets emailBound to
                    // true.
                    if ("empty".equals(sdkData.loginResult.getEmail()))
                    {
                        sdkData.emailBound = false;
                    }
                    else
                    {
                        sdkData.emailBound = true;
                    }

                    msg.what = googleLoginOk;
                    ControlUI.uiHandler.sendMessage(msg);
                }
                else
                {
                    msg.what = googleLoginFailed;
                    // obj carries the error text, but the handler reads the errorMessage field
                    // instead.
                    msg.obj = errorMessage;
                    ControlUI.uiHandler.sendMessage(msg);
                }
            }
            catch (Exception e)
            {

                // exception while google login http request
                int exceptionResId = context.getResources().getIdentifier(
                        "com_veldatix_sdk_tip_login_exception", "string", context.getPackageName());
                // Any exception, including a missing resource or a failed request, replaces the
                // error text with the localized exception tip. On this path msg.obj is left unset.
                errorMessage = context.getString(exceptionResId);
                LogUtil.e(errorMessage);

                msg.what = googleLoginFailed;
                ControlUI.uiHandler.sendMessage(msg);

                e.printStackTrace();
            }
        }
    }
}
