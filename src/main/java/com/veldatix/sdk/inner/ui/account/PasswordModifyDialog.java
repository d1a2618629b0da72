/*
 * Lets a signed-in user change a password. onClick trims and checks the email, the old password
 * and the new password, then ModifyPasswordThread calls the service's modifyPassword off the UI
 * thread and posts the raw response code to resultHandler. The fields email, oldPassword,
 * newPassword and message are shared: onClick writes the first three before starting the thread,
 * the thread writes message, and the handler reads them all. Code 1 updates and stores the current
 * account and returns to the email login dialog; any other code toasts the failure text with the
 * server message.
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

public class PasswordModifyDialog extends BaseDialog implements android.view.View.OnClickListener {

	/**
	 * Starts empty and is only overwritten when a response carries a state or the call throws, so
	 * after a null response the toast shows whatever text was left from before.
	 */
	private String message = "";
	private String email = "";
	private String oldPassword = "";
	private String newPassword = "";
	private EditText emailInput;
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private ImageView backButton;
	private ImageView oldPasswordSwitch;
	private ImageView newPasswordSwitch;
	private Button submitButton;
	final boolean[] visibilityFlags = { true };
	private Boolean flag = true;
	/**
	 * Used for string lookups, toasts and reopening the login dialog.
	 */
	private Context dialogContext;

	public PasswordModifyDialog(Context context) {
		super(TYPE.LOGIN_DIALOG, context);
		dialogContext = context;
	}

	/**
	 * Binds views and listeners; it must run after setContentView or every lookup returns null.
	 */
	private void initViews() {
		emailInput = (EditText) findViewById(ResourceUtil.getResourceId("et_modify_password_email", "id"));
		oldPasswordInput = (EditText) findViewById(ResourceUtil.getResourceId("et_modify_password_old", "id"));
		newPasswordInput = (EditText) findViewById(ResourceUtil.getResourceId("et_modify_password_new", "id"));
		backButton = (ImageView) findViewById(ResourceUtil.getResourceId("iv_password_modify_back", "id"));
		oldPasswordSwitch = (ImageView) findViewById(ResourceUtil.getResourceId("iv_modify_password_switch1", "id"));
		newPasswordSwitch = (ImageView) findViewById(ResourceUtil.getResourceId("iv_modify_password_switch2", "id"));
		submitButton = (Button) findViewById(ResourceUtil.getResourceId("btn_modify_password", "id"));

		backButton.setOnClickListener(this);
		oldPasswordSwitch.setOnClickListener(this);
		newPasswordSwitch.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	/**
	 * Built in a field initializer with no Looper argument, so it binds to the Looper of the
	 * thread that constructs the dialog, and handleMessage, with its toasts and dialog calls, runs
	 * there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg) {
			// msg.what is the server code itself: 1 is success, while 0 (no state, or an
			// exception) and every other code go to the failure branch. Example: code 3 with msg
			// "x" gives the failed text followed by ":x".
			if (msg.what == 1) {
				AppConfig appConfig = GameSdkCenter.getInstance().getSdkData();
				ControlUI.getInstance().dismissDialog();
				// The current account in the shared SDK data is updated first, then AccountStore
				// persists the same email and new password into the saved account list.
				appConfig.currentAccount.setEmail(email);
				appConfig.currentAccount.setPassword(newPassword);
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_psd_mod_success", "string", dialogContext.getPackageName())));
				AccountStore.saveAccount(dialogContext, appConfig.accounts, email, newPassword);
				ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.LOGIN_EMAIL, "");
			} else {
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_psd_mod_failed", "string", dialogContext.getPackageName())) + ":" + message);
			}

		}
	};

	/**
	 * Does only the network call and must not touch views; its result reaches the UI solely
	 * through resultHandler.
	 */
	private class ModifyPasswordThread extends Thread {
		@Override
		public void run() {
			// Stays 0 when the response or its state is null or the call throws, which the handler
			// treats as failure.
			int responseCode = 0;
			try {
				ApiResponse apiResponse = GameSdkCenter.getInstance().getServiceHandler().modifyPassword(email, oldPassword, newPassword);
				if (apiResponse != null && apiResponse.state != null) {
					// optInt falls back to 0 when "code" is missing or not numeric, so a malformed
					// state also counts as failure.
					responseCode = apiResponse.state.optInt("code", 0);
					message = apiResponse.state.optString("msg");
				}
			} catch (Exception e) {
				// On an exception the localized exception text replaces any server message, and
				// responseCode stays 0.
				message = dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_psd_mod_exception", "string", dialogContext.getPackageName()));
				LogUtil.e(message);
				e.printStackTrace();
			}
			// Sent in every case, including after an exception, so every submitted request ends in
			// a success or a failure toast.
			resultHandler.sendEmptyMessage(responseCode);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.LOGIN_EMAIL, "");
	}

	@Override
	public void onClick(View v) {
		// The back icon only opens the login dialog; unlike onBackPressed it does not run the base
		// back handling first.
		if (v == oldPasswordSwitch)
			togglePasswordVisibility(oldPasswordInput, oldPasswordSwitch);
		else if (v == backButton)
			ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.LOGIN_EMAIL, "");
		else if (v == newPasswordSwitch)
			togglePasswordVisibility(newPasswordInput, newPasswordSwitch);
		else if (v == submitButton) {
			// Trimmed values go into fields so the worker thread and the handler use exactly what
			// was checked here.
			email = emailInput.getText().toString().trim();
			oldPassword = oldPasswordInput.getText().toString().trim();
			newPassword = newPasswordInput.getText().toString().trim();
			// Checks stop at the first failure: email, then both passwords, then sameness.
			// Example: old "abc123" and new " abc123 " trim to equal strings, get the
			// same-password toast, and no request is sent.
			if (!AccountStore.isValidEmail(email))
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_email_error", "string", dialogContext.getPackageName())));
			else if (!(AccountStore.isValidPassword(oldPassword) && AccountStore.isValidPassword(newPassword)))
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_psd", "string", dialogContext.getPackageName())));
			else if (TextUtils.equals(oldPassword, newPassword))
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_psd_same", "string", dialogContext.getPackageName())));
			else
				new ModifyPasswordThread().start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_login_password_modify", "layout"));
		initViews();
	}

}
