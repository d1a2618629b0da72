/*
 * Shows the Google login tip: the base five-second countdown is written as "(n)s". At zero the
 * countdown stops, ControlUI dismisses its dialog and Google login starts unless actionTaken is
 * set. The switch button stops the count and opens the main login dialog; the back icon is hidden
 * but still wired, and it logs out before opening it. onCreate registers the handler, reads SDK
 * data and binds views before scheduling the timer.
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
 * Google登录提示对话框
 * 
 */
public class GoogleTipDialog extends CountdownDialog implements
		OnClickListener {
	private ImageView backIcon;
	private TextView countdownText;
	private Button switchButton;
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
				// The Long cast matches the autoboxed long the base task sends; 0 arrives on the
				// sixth tick, five seconds after the first.
				long time = (Long) msg.obj;
				countdownText.setText("(" + time + ")s");
				if (time <= 0) {
					// Reset so that a later startCountdown begins at 5 again.
					remainingMillis = 0;
					stopCountdown();
					ControlUI.getInstance().dismissDialog();
					if (!actionTaken)
						googleLogin();
				}
				break;
			}
		}
	};

	public GoogleTipDialog(Context context) {
		super(context);
	}

	/**
	 * Binds views; the back icon is hidden but still wired.
	 */
	private void initViews() {
		backIcon = (ImageView) findViewById(ResourceUtil.getResourceId(
				"iv_login_google_tip_back", "id"));
		countdownText = (TextView) findViewById(ResourceUtil.getResourceId(
				"tv_login_google_tip_time", "id"));
		switchButton = (Button) findViewById(ResourceUtil.getResourceId(
				"btn_login_google_tip_switch", "id"));
		backIcon.setVisibility(View.GONE);
		backIcon.setOnClickListener(this);
		switchButton.setOnClickListener(this);
	}

	private void googleLogin() {
		GameSdkCenter.getInstance().loginGoogle();
	}

	@Override
	public void onClick(View v) {
		if (v == backIcon) {
			stopCountdown();
			GameSdkCenter.getInstance().logout();
		} else if (v == switchButton) {
			stopCountdown();
		} else {
			// Other views neither stop the count nor open a dialog.
			return;
		}
		ControlUI.getInstance().showDialog(context,
				ControlUI.DIALOG_TYPE.LOGIN_MAIN, "");
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_login_google_tip", "layout"));
		// Registered before scheduling, since the first tick has no delay and posts to whatever
		// handler ControlUI holds at that moment.
		ControlUI.setHandler(handler);
		account = GameSdkCenter.getInstance()
				.getSdkData();
		initViews();

		startCountdown();
		timer.schedule(timerTask, 0, 1000);
	}
}
