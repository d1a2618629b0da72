/*
 * Shows the visitor login tip with the base five-second countdown, and enters as a visitor through
 * ControlUI when the count reaches zero, unless actionTaken was set. Unlike the other tips, the
 * back icon stays visible and stops the count, then returns to the main login dialog without
 * logging out. The enter button stops the count and logs in as a visitor at once. onCreate wires
 * the handler, SDK data and views before scheduling the timer, because the first tick fires with
 * no delay.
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
 * 游客登录提示对话框
 * 
 */
public class VisitorTipDialog extends CountdownDialog implements
		OnClickListener {
	private ImageView backIcon;
	private TextView countdownText;
	private Button enterButton;
	private Button bindButton;
	private AppConfig account;
	/**
	 * Set by the enter button so that a zero tick already queued before stopCountdown cannot call
	 * visitorLogin a second time.
	 */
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
					// No dismissDialog on this path, unlike the Facebook and Google tips;
					// remainingMillis was reset just above so that a restart counts from 5.
					stopCountdown();
					if (!actionTaken)
						enterAsVisitor();
				}
				break;
			}
		}
	};

	public VisitorTipDialog(Context context) {
		super(context);
	}

	/**
	 * Binds views. The back icon stays visible here; the bind button is hidden and has no listener.
	 */
	private void initViews() {
		backIcon = (ImageView) findViewById(ResourceUtil.getResourceId(
				"iv_login_visitor_tip_back", "id"));
		countdownText = (TextView) findViewById(ResourceUtil.getResourceId(
				"tv_login_visitor_tip_time", "id"));
		enterButton = (Button) findViewById(ResourceUtil.getResourceId(
				"btn_login_visitor_tip_enter", "id"));
		bindButton = (Button) findViewById(ResourceUtil.getResourceId(
				"btn_login_visitor_tip_bind", "id"));
		bindButton.setVisibility(View.GONE);
		backIcon.setOnClickListener(this);
		enterButton.setOnClickListener(this);
	}

	private void enterAsVisitor() {
		ControlUI.getInstance().visitorLogin();
	}

	@Override
	public void onClick(View v) {
		if (v == backIcon) {
			stopCountdown();
			ControlUI.getInstance().showDialog(context,
					ControlUI.DIALOG_TYPE.LOGIN_MAIN, "");
		} else if (v == enterButton) {
			// Cancels the timer before logging in, so the countdown cannot trigger a second
			// visitor login.
			stopCountdown();
			actionTaken = true;
			enterAsVisitor();
		} else {
			return;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_login_visitor_tip", "layout"));
		// Must come before timer.schedule, since the zero-delay first tick posts through
		// ControlUI's handler and writes countdownText.
		ControlUI.setHandler(handler);
		account = GameSdkCenter.getInstance()
				.getSdkData();
		initViews();

		startCountdown();
		timer.schedule(timerTask, 0, 1000);
	}
}
