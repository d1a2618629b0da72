/*
 * Performs a guest login on a background thread while a loading view is shown. The worker calls
 * the service handler's loginVisitor, builds a LoginResult from the response data and stores it in
 * the shared SDK config. It then posts visitorLoginOk or visitorLoginFailed to
 * ControlUI.uiHandler. On success the handler stops the countdown, hides the loading view and
 * reports a "visitor" login to ControlUI. On failure it reopens the main login dialog and reports
 * the error using tipText, which the worker overwrites before posting.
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

import org.json.JSONObject;

public class VisitorLoginLoading extends LoadingBase
{
    /**
     * Handles countdown ticks and the two login outcomes. A tick message must carry a Long in obj,
     * or the cast throws.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler()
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

                // When the countdown reaches zero or below, the handler only stops the countdown;
                // no login outcome is sent from here.
                if (countdown <= 0)
                {
                    countdownMillis = 0;

                    stopCountdown();
                }
            }

            if (msg.what == visitorLoginOk)
            {
                // The countdown is stopped before the loading view is hidden, so no further ticks
                // update it.
                stopCountdown();

				ControlUI.getInstance().hideLoading();

                ControlUI.getInstance().onLoginSuccess("visitor");
            }
            else if (msg.what == visitorLoginFailed)
            {

                ControlUI.getInstance().showDialog(context,
                        ControlUI.DIALOG_TYPE.LOGIN_MAIN, "");
                // tipText holds the server message, the failed-login fallback or the exception
                // text. If the response had no state, it keeps whatever value it had before.
                GameSdkCenter.getInstance().notifyError(-200, tipText);
            }
        }
    };

    public VisitorLoginLoading(Context context)
	{
		// The tip string is looked up by name at runtime. If the resource is missing,
		// getIdentifier returns 0 and getString throws.
		super(context, LOADING_TYPE.LOADING_LOGIN_VISITOR, "",
                context.getString(context
                        .getResources()
                        .getIdentifier(
                                "com_veldatix_sdk_tip_login_visitor", "string",
								context.getPackageName())));
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The handler is registered before the worker starts, so it is already in place when a
		// result comes back.
		ControlUI.setHandler(handler);

		new VisitorLoginTask().start();
	}

	private class VisitorLoginTask extends Thread
	{
		@Override
		public void run()
		{
            Message msg = new Message();

            try
            {
                // status starts at 0, so a null state falls through to the failure branch.
                int status = 0;
                ApiResponse result = GameSdkCenter.getInstance()
                        .getServiceHandler().loginVisitor();

				if (null != result && null != result.state)
                {
                    status = result.state.optInt("code", 0);
                    // When "msg" is absent, the localized failed-login text is used. For example,
                    // a state of {"code":0} sets tipText to that fallback text.
                    tipText = result.state.optString("msg", context.getString(
							context.getResources().getIdentifier("com_veldatix_sdk_tip_login_failed", "string",
									context.getPackageName())));
                }

                JSONObject data = result.data;
                // Success needs both a data object and status 1.
                if (null != data && status == 1)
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

                    AppConfig sdkData = GameSdkCenter.getInstance()
							.getSdkData();
					sdkData.loginResult = loginResult;

					// Only the literal "empty" marks the email as unbound. A missing "email" key
					// yields "", which sets emailBound to true.
					if ("empty".equals(sdkData.loginResult.getEmail()))
					{
						sdkData.emailBound = false;
					}
					else
					{
						sdkData.emailBound = true;
					}

                    msg.what = visitorLoginOk;
                    ControlUI.uiHandler.sendMessage(msg);
                }
                else
                {
                    msg.what = visitorLoginFailed;
                    // obj carries the text, but the handler reads the tipText field directly.
                    msg.obj = tipText;
                    ControlUI.uiHandler.sendMessage(msg);
                }
            }
            catch (Exception e)
            {
                // exception while visitor login http request
                int exceptionResId = context.getResources().getIdentifier(
						"com_veldatix_sdk_tip_login_exception", "string", context.getPackageName());
                // Any exception replaces tipText with the localized exception tip. On this path
                // msg.obj is left unset.
                tipText = context.getString(exceptionResId);
                LogUtil.e(tipText);

                msg.what = visitorLoginFailed;
                ControlUI.uiHandler.sendMessage(msg);

                e.printStackTrace();
            }
        }
    }
}
