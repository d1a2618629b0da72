/*
 * Shows a login-success view with a countdown. When the countdown reaches zero, finishLogin hides
 * the loading view and passes the stored LoginResult to GameSdkCenter. It also saves the login
 * type and the email-bound flag, and may open the bind-email dialog. It depends on the
 * loginResult, emailBound and bindPrompted fields that the login views write into AppConfig.
 */
package com.veldatix.sdk.inner.ui.loading;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.utils.AccountStore;

public class LoginSuccessLoading extends LoadingBase
{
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

				if (countdown <= 0)
				{
					countdownMillis = 0;

					// finishLogin runs from the tick handler once the countdown is zero or below;
					// no other code in this class calls it.
					finishLogin();
				}
			}
		}
	};

	private String loginType;

	public LoginSuccessLoading(Context context, String loginType)
	{
		super(context, LOADING_TYPE.LOADING_LOGIN_VISITOR, "",
				context.getString(
						context.getResources().getIdentifier("com_veldatix_sdk_tip_login_success", "string",
								context.getPackageName()))
						+ "...");
		this.context = context;
		this.loginType = loginType;
	}

	private void finishLogin()
	{
		AppConfig appConfig = GameSdkCenter.getInstance().getSdkData();
		this.stopCountdown();

		ControlUI.getInstance().hideLoading();

        GameSdkCenter.getInstance().onLoginSuccess(appConfig.loginResult);
		AccountStore.save(context, "loginType", loginType);

		// This persists emailBound exactly as the login task set it from the "empty" check.
		AccountStore.saveBoolean(context, "isBindEmail", appConfig.emailBound);

        //如果要强制绑定邮箱，需弹出绑定邮箱框，否则不做任何处理
		if (appConfig.needBindEmail && !appConfig.emailBound && !appConfig.guest) {
            if(appConfig.bindPrompted) {
                return;
            }

			ControlUI.getInstance().showDialog(context, ControlUI.DIALOG_TYPE.BIND_EMAIL, "");
		} else {
            return;
        }
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ControlUI.setHandler(handler);

		loadingLayout.setVisibility(View.VISIBLE);
		// The countdown is started with this handler, and then timerTask is scheduled to run at
		// once and every 1000 ms after that.
		this.startCountdown(handler);
		timer.schedule(timerTask, 0, 1000);
	}
}
