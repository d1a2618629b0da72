/*
 * Second step of password recovery: takes a new password and sends it, with the recovery email and
 * the verification code, to the service's retrievePassword. The code arrives through the
 * constructor as authCode, and the email is read from the shared SDK data's retrieveEmail, which
 * the retrieval dialog stores before opening this one. ResetPasswordThread makes the call off the
 * UI thread and posts 610 for a server code of 1, or 611 for anything else, to resultHandler. On
 * success the handler updates and saves the account and opens the email login dialog.
 */
package com.veldatix.sdk.inner.ui.account;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class PasswordResetDialog extends BaseDialog implements android.view.View.OnClickListener {

	private String message = "";
	private String email = "";
	private String newPassword = "";
	private String token = "";
	private EditText emailInput;
	private EditText newPasswordInput;
	private ImageView backButton;
	private ImageView passwordSwitch;
	private Button resetButton;
	final boolean[] visibilityFlags = { true };
	private Boolean enabledFlag = true;
	private Context dialogContext;
	/**
	 * Shared SDK data fetched in onCreate; it supplies retrieveEmail and receives the updated
	 * current account.
	 */
	AppConfig userSession;
	/**
	 * Local message codes; they only need to differ from each other and match the handler's
	 * checks.
	 */
	private int resetSuccessCode = 610;
	private int resetFailCode = 611;

	public PasswordResetDialog(Context context, String authCode) {
		super(TYPE.LOGIN_DIALOG, context);
		dialogContext = context;
		// Kept for the request and passed on to the login dialog after a successful reset.
		token = authCode;
	}

	private void initViews() {
		emailInput = (EditText) findViewById(ResourceUtil.getResourceId("et_reset_password_email", "id"));
		newPasswordInput = (EditText) findViewById(ResourceUtil.getResourceId("et_reset_password_new", "id"));
		backButton = (ImageView) findViewById(ResourceUtil.getResourceId("iv_password_reset_back", "id"));
		passwordSwitch = (ImageView) findViewById(ResourceUtil.getResourceId("iv_reset_password_switch2", "id"));
		resetButton = (Button) findViewById(ResourceUtil.getResourceId("btn_reset_password", "id"));

		backButton.setOnClickListener(this);
		passwordSwitch.setOnClickListener(this);
		resetButton.setOnClickListener(this);
	}

	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg) {
			// The thread only ever sends 610 or 611, so every reset attempt ends in exactly one
			// toast.
			if (msg.what == resetSuccessCode) {
				ControlUI.getInstance().dismissDialog();
				userSession.currentAccount.setEmail(email);
				userSession.currentAccount.setPassword(newPassword);
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_psd_reset_success", "string", dialogContext.getPackageName())));
				AccountStore.saveAccount(dialogContext, userSession.accounts, email, newPassword);
				ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.LOGIN_EMAIL, token);
			} else if (msg.what == resetFailCode) {
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_psd_reset_failed", "string", dialogContext.getPackageName())) + ":" + message);
			}
		}
	};

	private class ResetPasswordThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			int responseCode = 0;
			try {
				// The address comes from the shared data, not from this form, and is written into
				// the email field so the handler saves the same address that was sent.
				email = userSession.retrieveEmail;
				ApiResponse apiResponse = GameSdkCenter.getInstance().getServiceHandler().retrievePassword(email, newPassword, token);
				if (apiResponse != null && apiResponse.state != null) {
					responseCode = apiResponse.state.optInt("code", 0);
					message = apiResponse.state.optString("msg");
				}
				
			} catch (Exception e) {
				message = dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_psd_reset_exception", "string", dialogContext.getPackageName()));
				// Replaced below: responseCode is still 0 after an exception, so the result is 611
				// either way.
				msg.what = resetFailCode;
				LogUtil.e(message);
				e.printStackTrace();
			}
			// Server code 1 gives 610; 0, a null response or any other code gives 611.
			msg.what = responseCode == 1 ? resetSuccessCode : resetFailCode;
			resultHandler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		// Back returns to the code-retrieval step rather than to the login dialog.
		if (v == backButton)
			ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.RETRIEVE_PASSWORD, "");
		else if (v == passwordSwitch)
			togglePasswordVisibility(newPasswordInput, passwordSwitch);
		else if (v == resetButton) {
			// Only the new password is checked here; the email and the code come from the
			// retrieval step, which opens this dialog only after the server accepted the code.
			newPassword = newPasswordInput.getText().toString().trim();
			if (!AccountStore.isValidPassword(newPassword))
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_psd", "string", dialogContext.getPackageName())));
			else
				new ResetPasswordThread().start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_login_password_reset", "layout"));
		// Fetched before initViews registers the listeners, so no click can reach the thread or
		// the handler while userSession is still null.
		userSession = GameSdkCenter.getInstance().getSdkData();
		initViews();
	}
}
