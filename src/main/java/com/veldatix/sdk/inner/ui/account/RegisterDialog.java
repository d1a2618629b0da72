/*
 * Email registration form. onClick checks the trimmed email, then the password, then whether the
 * agreement image is ticked, and only then hands both values to ControlUI.registerByEmail.
 * enabled[0] holds the ticked state: it starts true in initViews and onCreate, and each tap on the
 * agreement image flips it and swaps the image between the gray and red drawables. The back icon
 * and the back key both return to the email login dialog; the two link images open the agreement
 * texts through showTreaty and showUserTreaty.
 */
package com.veldatix.sdk.inner.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.ui.BaseDialog;
import com.veldatix.sdk.inner.ui.ResourceUtil;
import com.veldatix.sdk.inner.utils.AccountStore;

public class RegisterDialog extends BaseDialog implements android.view.View.OnClickListener {

	private EditText emailInput;
	private EditText passwordInput;
	private ImageView backButton;
	private ImageView passwordSwitch;
	private ImageView treatyCheck;
	private ImageView ygTreatyLink;
	private ImageView userTreatyLink;
	private Button registerButton;
	/**
	 * Used for string lookups and for reopening the login dialog.
	 */
	private Context dialogContext;

	public RegisterDialog(Context context) {
		super(TYPE.LOGIN_DIALOG, context);
		dialogContext = context;
	}

	private void initViews() {
		emailInput = (EditText) findViewById(ResourceUtil.getResourceId("et_register_email", "id"));
		passwordInput = (EditText) findViewById(ResourceUtil.getResourceId("et_register_password", "id"));
		backButton = (ImageView) findViewById(ResourceUtil.getResourceId("iv_register_back", "id"));
		passwordSwitch = (ImageView) findViewById(ResourceUtil.getResourceId("iv_register_password_switch", "id"));
		treatyCheck = (ImageView) findViewById(ResourceUtil.getResourceId("com_veldatix_sdk_register_email_iv_treaty", "id"));
		userTreatyLink = (ImageView) findViewById(ResourceUtil.getResourceId("com_veldatix_sdk_register_email_iv_treaty_user", "id"));
		ygTreatyLink = (ImageView) findViewById(ResourceUtil.getResourceId("com_veldatix_sdk_register_email_iv_treaty_yg", "id"));
		registerButton = (Button) findViewById(ResourceUtil.getResourceId("btn_register", "id"));
		// The agreement starts ticked, so the first tap on the check image turns it gray and
		// clears it.
		enabled[0] = true;
		backButton.setOnClickListener(this);
		passwordSwitch.setOnClickListener(this);
		treatyCheck.setOnClickListener(this);
		userTreatyLink.setOnClickListener(this);
		ygTreatyLink.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// The base back handling runs first, then the same login dialog opens as from the back
		// icon.
		super.onBackPressed();
		ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.LOGIN_EMAIL, "");
	}

	@Override
	public void onClick(View v) {
		if (v == passwordSwitch)
			togglePasswordVisibility(passwordInput, passwordSwitch);
		else if (v == backButton)
			ControlUI.getInstance().showDialog(dialogContext, ControlUI.DIALOG_TYPE.LOGIN_EMAIL, "");
		else if (v == ygTreatyLink)
			showTreaty();
		else if (v == treatyCheck) {
			// Red means ticked (true) and gray means unticked (false). Example: one tap from the
			// initial true sets gray and false, and a register tap then gets the agreement toast.
			if (enabled[0]) {
				treatyCheck.setImageResource(ResourceUtil.getResourceId("com_veldatix_sdk_treaty_gray", "drawable"));
				enabled[0] = false;
			} else {
				treatyCheck.setImageResource(ResourceUtil.getResourceId("com_veldatix_sdk_treaty_red", "drawable"));
				enabled[0] = true;
			}
		} else if (v == userTreatyLink)
			showUserTreaty();
		else if (v == registerButton) {
			// Both values are trimmed, so surrounding spaces neither fail validation nor reach
			// registerByEmail.
			String email = emailInput.getText().toString().trim();
			String password = passwordInput.getText().toString().trim();
			// Checks stop at the first failure, so with a bad email and an unticked agreement only
			// the email toast appears.
			if (!AccountStore.isValidEmail(email))
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_email_error", "string", dialogContext.getPackageName())));
			else if (!AccountStore.isValidPassword(password))
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_psd", "string", dialogContext.getPackageName())));
			else if (enabled[0])
				ControlUI.getInstance().registerByEmail(email, password);
			else
				GameSdkCenter.getInstance().showToast(dialogContext.getString(dialogContext.getResources().getIdentifier("com_veldatix_sdk_tip_treaty", "string", dialogContext.getPackageName())));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_register_email", "layout"));
		initViews();
		enabled[0] = true;
	}

}
