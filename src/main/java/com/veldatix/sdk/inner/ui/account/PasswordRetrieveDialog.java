/*
 * First step of password recovery: the user asks for an email code, then submits it for checking.
 * The get-code button starts a one-second Timer countdown on its own label, and RequestCodeThread
 * calls getEmailCode; the next button starts CheckCodeThread, which calls checkEmailCode. The
 * timer and both threads post to resultHandler, which updates the button and shows tips. On a
 * verified code it stores the email in the shared SDK data as retrieveEmail and opens the reset
 * dialog with the code. The fields email, authCode, resultMessage and countdownMillis are shared
 * between onClick, the timer and worker threads, and the handler.
 */
package com.veldatix.sdk.inner.ui.account;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.net.ApiResponse;
import com.veldatix.sdk.inner.log.LogUtil;
import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.ui.BaseDialog;
import com.veldatix.sdk.inner.ui.ResourceUtil;
import com.veldatix.sdk.inner.utils.AccountStore;

import java.util.Timer;
import java.util.TimerTask;

public class PasswordRetrieveDialog extends BaseDialog implements android.view.View.OnClickListener {

	/**
	 * Time left in milliseconds; 0 means no countdown is under way, and the next tick restarts it
	 * at 120000.
	 */
	private long countdownMillis = 0L;
	private String email;
	private String resultMessage = "";
	private EditText emailInput;
	private EditText codeInput;
	private Button getCodeButton;
	private Button nextButton;
	private ImageView backButton;
	/**
	 * Code typed by the user; sent to checkEmailCode and then handed to the reset dialog as its
	 * token.
	 */
	private String authCode;
	/**
	 * Shared SDK data set in onCreate; receives retrieveEmail when the code is verified.
	 */
	AppConfig userSession;
	/**
	 * countdownTask runs on this Timer's thread; stopCountdown cancels and nulls both so
	 * createCountdown can build a new pair.
	 */
	private Timer countdownTimer;
	private TimerTask countdownTask;
	private Context dialogContext;
	/**
	 * Local message codes for the handler, kept distinct from the tick value 250.
	 */
	private int codeSentSuccessCode = 502;
	private int codeSentFailCode = 503;
	private int codeVerifiedCode = 504;
	private int codeErrorCode = 505;

	public PasswordRetrieveDialog(Context context) {
		super(TYPE.LOGIN_DIALOG, context);
		dialogContext = context;
	}

	private void initViews() {
		emailInput = (EditText) findViewById(ResourceUtil.getResourceId("password_retrieve_email", "id"));
		codeInput = (EditText) findViewById(ResourceUtil.getResourceId("password_retrieve_auth_code", "id"));
		getCodeButton = (Button) findViewById(ResourceUtil.getResourceId("password_retrieve_get_code", "id"));
		nextButton = (Button) findViewById(ResourceUtil.getResourceId("password_retrieve_next", "id"));
		backButton = (ImageView) findViewById(ResourceUtil.getResourceId("iv_password_retrieve_back", "id"));

		getCodeButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg) {
			// 250 is a countdown tick carrying the seconds left
			if (msg.what == 250) {
				// obj is a Long boxed from countdownMillis / 1000 in the timer task; any other
				// type would fail this cast.
				long secondsLeft = (Long) msg.obj;
				getCodeButton.setText("(" + secondsLeft + ")s");
				// Example: the first tick shows (120)s, and 120 ticks later the label shows (0)s;
				// this branch then resets the millis to 0, cancels the timer and shows the
				// get-again text.
				if (secondsLeft <= 0L) {
					countdownMillis = 0L;
					stopCountdown();
					getCodeButton.setText(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_code_reget", "string", dialogContext.getPackageName())));
				}
			} else if (msg.what == codeSentSuccessCode) {
				// A successful send stops the countdown at once, restores the get-code label and
				// disables the button; in this class only the failure branch enables it again.
				stopCountdown();
				showTip(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_code_success", "string", dialogContext.getPackageName())));
				getCodeButton.setText(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_button_get_code", "string", dialogContext.getPackageName())));
				getCodeButton.setEnabled(false);
			} else if (msg.what == codeSentFailCode) {
				// Failure stops the countdown and re-enables the button so the user can ask again.
				stopCountdown();
				showTip(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_code_failed", "string", dialogContext.getPackageName())));
				getCodeButton.setText(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_code_reget", "string", dialogContext.getPackageName())));
				getCodeButton.setEnabled(true);
			} else if (msg.what == codeVerifiedCode) {
				// Stored before the reset dialog opens, because that dialog reads retrieveEmail as
				// the address to reset.
				userSession.retrieveEmail = email;
				ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.RESET_PASSWORD, authCode);
			} else if (msg.what == codeErrorCode) {
				// Only the fixed tip is shown; resultMessage holds the server or exception text
				// but is not displayed.
				showTip(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_code_error", "string", dialogContext.getPackageName())));
			}
		}
	};

	private class RequestCodeThread extends Thread {
		@Override
		public void run() {
			// Stays 0 for a null response or state and after an exception, which maps to
			// codeSentFailCode.
			int responseCode = 0;
			Message msg = new Message();
			try {
				ApiResponse requestResult = GameSdkCenter.getInstance().getServiceHandler().getEmailCode(email);
				if (requestResult != null && requestResult.state != null) {
					responseCode = requestResult.state.optInt("code", 0);
					resultMessage = requestResult.state.optString("msg");
				}
			} catch (Exception e) {
				resultMessage = dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_code_get_exception", "string", dialogContext.getPackageName()));
				// Overwritten below by the same mapping, which also gives codeSentFailCode because
				// responseCode is still 0.
				msg.what = codeSentFailCode;
				LogUtil.e(resultMessage);
				e.printStackTrace();
			}
			// Server code 1 gives 502; anything else gives 503.
			msg.what = responseCode == 1 ? codeSentSuccessCode : codeSentFailCode;
			resultHandler.sendMessage(msg);
		}
	}

	private class CheckCodeThread extends Thread {
		@Override
		public void run() {
			int resultCode = 0;
			Message msg = new Message();
			try {
				// Uses the email and code stored by the latest next-button click.
				ApiResponse requestResult = GameSdkCenter.getInstance().getServiceHandler().checkEmailCode(email, authCode);
				if (requestResult != null && requestResult.state != null) {
					resultCode = requestResult.state.optInt("code", 0);
					resultMessage = requestResult.state.optString("msg");
				}
			} catch (Exception e) {
				resultMessage = dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_code_check_exception", "string", dialogContext.getPackageName()));
				msg.what = codeErrorCode;
				LogUtil.e(resultMessage);
				e.printStackTrace();
			}
			// Server code 1 gives 504 and opens the reset step; 0, a null response or any other
			// code gives 505.
			msg.what = resultCode == 1 ? codeVerifiedCode : codeErrorCode;
			resultHandler.sendMessage(msg);
		}
	}

	/**
	 * Can be called repeatedly or with nothing running: each part is cancelled only if present,
	 * then nulled.
	 */
	private void stopCountdown() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		if (countdownTask != null) {
			countdownTask.cancel();
			countdownTask = null;
		}
	}

	/**
	 * Builds a fresh countdown task and timer; a cancelled TimerTask cannot be rescheduled, so each
	 * request needs a new pair.
	 */
	public void createCountdown() {
		countdownTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread. When countdownMillis is 0 the tick starts at 120000 ms
				// instead of subtracting, so the label reads (120)s at once; every later tick
				// takes off 1000.
				if (countdownMillis == 0L) {
					countdownMillis = 120000L;
				} else
					countdownMillis -= 1000L;
				Message tickMessage = new Message();
				tickMessage.what = 250;
				tickMessage.obj = countdownMillis / 1000L;
				resultHandler.sendMessage(tickMessage);

			}
		};
		// Created unscheduled; onClick schedules it with no delay and a 1000 ms period.
		countdownTimer = new Timer();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.LOGIN_EMAIL, "");
	}

	@Override
	public void onClick(View v) {
		if (v == nextButton) {
			// Re-read on every click, so the check uses the address currently typed, even if it
			// differs from the one the code was sent to.
			email = emailInput.getText().toString().trim();
			authCode = codeInput.getText().toString().trim();
			if (!AccountStore.isValidEmail(email))
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_email_error", "string", dialogContext.getPackageName())));
			else if (!TextUtils.isEmpty(authCode)) {
				new CheckCodeThread().start();
			} else {
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_code_null", "string", dialogContext.getPackageName())));
			}
		} else if (v == getCodeButton) {
			// Trimmed and checked as the next button does, so both steps use the same address.
			email = emailInput.getText().toString().trim();
			if (!AccountStore.isValidEmail(email)) {
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_email_error", "string", dialogContext.getPackageName())));
				return;
			}
			// A new request counts down from 120 s again and replaces a countdown still running.
			stopCountdown();
			countdownMillis = 0L;
			createCountdown();
			countdownTimer.schedule(countdownTask, 0L, 1000L);
			// The countdown starts before the request, so the label counts while the call is in
			// flight, and the request result then stops it.
			new RequestCodeThread().start();
		} else if (v == backButton)
			ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.LOGIN_EMAIL, "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_login_password_retrieve", "layout"));
		// Fetched before initViews registers the listeners, so userSession is set before any click
		// can lead the handler to use it.
		userSession = GameSdkCenter.getInstance().getSdkData();
		initViews();
	}
}
