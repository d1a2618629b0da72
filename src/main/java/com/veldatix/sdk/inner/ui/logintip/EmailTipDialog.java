/*
 * Shows the email login tip: onCreate inflates its layout, points ControlUI's handler at this
 * dialog, reads SDK data and starts the base countdown. Each tick writes "(n)s", and at zero the
 * countdown stops. Unless the switch button was tapped, autoLogin then signs in with the stored
 * email and password, or opens the email login dialog when there is no email. The switch button
 * stops the count and opens the main login dialog; the back icon is hidden but wired, and it logs
 * out before doing the same.
 */
package com.veldatix.sdk.inner.ui.logintip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.ui.ResourceUtil;

/**
 * 邮箱登录提示对话框
 * 
 */
public class EmailTipDialog extends CountdownDialog implements
		OnClickListener {
	private ImageView backIcon;
	private TextView countdownText;
	private Button switchButton;
	private AppConfig account;
	/**
	 * Set by the switch button so that a zero tick already queued before the cancel does not start
	 * autoLogin.
	 */
	private boolean switchClicked = false;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 101:
				// obj is the boxed long sent by the base task.
				long time = (Long) msg.obj;
				countdownText.setText("(" + time + ")s");
				if (time <= 0) {
					// Reset so that a later startCountdown counts from 5 again.
					remainingMillis = 0;
					stopCountdown();
					if (!switchClicked)
						autoLogin();
				}
				break;
			}
		}
	};

	public EmailTipDialog(Context context) {
		super(context);
	}

	/**
	 * Binds views and listeners; show sizes the window through the base class.
	 */
	private void initViews() {
		backIcon = (ImageView) findViewById(ResourceUtil.getResourceId(
				"iv_login_email_tip_back", "id"));
		countdownText = (TextView) findViewById(ResourceUtil.getResourceId(
				"tv_login_email_tip_time", "id"));
		switchButton = (Button) findViewById(ResourceUtil.getResourceId(
				"btn_login_email_tip_swich", "id"));
		backIcon.setVisibility(View.GONE);
		backIcon.setOnClickListener(this);
		switchButton.setOnClickListener(this);
	}

	private void autoLogin() {
		String email=account.currentAccount.getEmail();
		String pwd=account.currentAccount.getPassword();
		// TextUtils.isEmpty is true for both null and empty, and either case opens the email login
		// dialog with no extra text.
		if (TextUtils.isEmpty(email)) {
			ControlUI.getInstance().showDialog(context,
					ControlUI.DIALOG_TYPE.LOGIN_EMAIL, "");
		} else {
			ControlUI.getInstance().loginWithEmail(email, pwd);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backIcon) {
			stopCountdown();
			GameSdkCenter.getInstance().logout();
		} else if (v == switchButton) {
			stopCountdown();
			switchClicked = true;
		} else {
			return;
		}
		ControlUI.getInstance().showDialog(context,
				ControlUI.DIALOG_TYPE.LOGIN_MAIN, "");
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_login_email_tip", "layout"));
		// Handler, account and views must all be set before scheduling, because the first tick has
		// no delay, writes countdownText and may reach autoLogin, which reads account.
		ControlUI.setHandler(handler);
		account = GameSdkCenter.getInstance()
				.getSdkData();
		initViews();

		startCountdown();
		timer.schedule(timerTask, 0, 1000);
	}
}
