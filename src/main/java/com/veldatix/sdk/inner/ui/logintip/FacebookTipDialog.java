/*
 * Shows the Facebook login tip with the base five-second countdown. At zero it stops the count,
 * dismisses the current dialog through ControlUI and starts Facebook login unless actionTaken is
 * set. The switch button stops the count and opens the main login dialog; the back icon is hidden
 * but wired, and it logs out first. The bind button is also hidden but wired, and it marks the
 * shared SDK data as binding Facebook and starts Facebook login directly. onCreate registers the
 * handler, reads the data and binds the views before scheduling the timer.
 */
package com.veldatix.sdk.inner.ui.logintip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * Facebook登录提示对话框
 * 
 */
public class FacebookTipDialog extends CountdownDialog implements
		OnClickListener {
	private ImageView backIcon;
	private TextView countdownText;
	private Button switchButton;
	private Button bindButton;
	private AppConfig account;
	private boolean actionTaken = false;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 101:
				long time = (Long) msg.obj;
				countdownText.setText("(" + time + ")s");
				if (time <= 0) {
					remainingMillis = 0;
					stopCountdown();
					// Zero-tick path: reset remainingMillis so a restart counts from 5, cancel the
					// timer, dismiss through ControlUI, then log in.
					ControlUI.getInstance().dismissDialog();
					if (!actionTaken)
						facebookLogin();
				}
				break;
			}
		}
	};

	public FacebookTipDialog(Context context) {
		super(context);
	}

	/**
	 * Binds views; the bind button and back icon start hidden.
	 */
	private void initViews() {
		backIcon = (ImageView) findViewById(ResourceUtil.getResourceId(
				"iv_login_facebook_tip_back", "id"));
		countdownText = (TextView) findViewById(ResourceUtil.getResourceId(
				"tv_login_facebook_tip_time", "id"));
		switchButton = (Button) findViewById(ResourceUtil.getResourceId(
				"btn_login_facebook_tip_switch", "id"));
		bindButton = (Button) findViewById(ResourceUtil.getResourceId(
				"btn_login_facebook_tip_bind", "id"));
		bindButton.setVisibility(View.GONE);
		backIcon.setVisibility(View.GONE);
		backIcon.setOnClickListener(this);
		switchButton.setOnClickListener(this);
		bindButton.setOnClickListener(this);
	}

	private void facebookLogin() {
		GameSdkCenter.getInstance().loginFacebook();
	}

	@Override
	public void onClick(View v) {
		if (v == backIcon) {
			stopCountdown();
			GameSdkCenter.getInstance().logout();
		} else if (v == switchButton) {
			stopCountdown();
		} else if (v == bindButton) {
			stopCountdown();
			// Set on the shared AppConfig before loginFacebook is called; the return below skips
			// opening the main login dialog.
			account.bindingFacebook = true;
			facebookLogin();
			return;
		} else {
			return;
		}
		ControlUI.getInstance().showDialog(context,
				ControlUI.DIALOG_TYPE.LOGIN_MAIN, "");
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_login_facebook_tip", "layout"));
		// Order matters: the first tick has no delay, so the handler must be registered and
		// countdownText bound before timer.schedule.
		ControlUI.setHandler(handler);
		account = GameSdkCenter.getInstance()
				.getSdkData();
		initViews();

		startCountdown();
		timer.schedule(timerTask, 0, 1000);
	}
}
