/*
 * Email login form prefilled from AppConfig.currentAccount. Every control it binds gets this
 * dialog as its click listener, and onClick dispatches by identity. The navigation links ask
 * ControlUI for another form, which replaces this one. A valid login hands the credentials to
 * ControlUI.loginWithEmail, whose loading then replaces the form.
 */
package com.veldatix.sdk.inner.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldatix.sdk.inner.base.EmailAccount;
import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.ui.BaseDialog;
import com.veldatix.sdk.inner.ui.ResourceUtil;
import com.veldatix.sdk.inner.utils.AccountStore;

/**
 * Email login, filled with the saved account, with links to register, retrieve and modify.
 */
public class EmailLoginDialog extends BaseDialog implements View.OnClickListener {

    private EditText emailInput;
    private EditText passwordInput;
    private ImageView passwordSwitch;
    private ImageView backButton;
    private Button loginButton;
    private TextView registerLink;
    private TextView retrieveLink;
    private TextView modifyLink;

    public EmailLoginDialog(Context context) {
        super(TYPE.LOGIN_DIALOG, context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_login_email", "layout"));
        // bind both finds and wires each view, so the text fields also get click listeners, which
        // onClick ignores.
        emailInput = (EditText) bind("et_login_email");
        passwordInput = (EditText) bind("et_login_password");
        passwordSwitch = (ImageView) bind("iv_login_password_switch");
        backButton = (ImageView) bind("iv_login_email_back");
        loginButton = (Button) bind("btn_login_email_login");
        registerLink = (TextView) bind("tv_login_email_register");
        retrieveLink = (TextView) bind("tv_login_email_retrieve");
        modifyLink = (TextView) bind("tv_login_email_modify");
        // With nothing saved, both fields show the empty defaults of the current account.
        EmailAccount account = GameSdkCenter.getInstance().getSdkData().currentAccount;
        emailInput.setText(account.getEmail());
        passwordInput.setText(account.getPassword());
    }

    private View bind(String id) {
        // A missing id makes findViewById return null, and the setOnClickListener call then
        // throws.
        View view = findViewById(ResourceUtil.getResourceId(id, "id"));
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onBackPressed() {
        // Back leads to the main login dialog. Showing it through ControlUI also dismisses this
        // dialog and clears its slot.
        super.onBackPressed();
        showDialog(ControlUI.DIALOG_TYPE.LOGIN_MAIN);
    }

    private void showDialog(ControlUI.DIALOG_TYPE type) {
        // Every navigation here passes an empty extra, which only RESET_PASSWORD would read.
        ControlUI.getInstance().showDialog(context, type, "");
    }

    @Override
    public void onClick(View v) {
        if (v == passwordSwitch) {
            togglePasswordVisibility(passwordInput, passwordSwitch);
        } else if (v == backButton) {
            showDialog(ControlUI.DIALOG_TYPE.LOGIN_MAIN);
        } else if (v == registerLink) {
            showDialog(ControlUI.DIALOG_TYPE.REG_EMAIL);
        } else if (v == retrieveLink) {
            showDialog(ControlUI.DIALOG_TYPE.RETRIEVE_PASSWORD);
        } else if (v == modifyLink) {
            showDialog(ControlUI.DIALOG_TYPE.MODIFY_PASSWORD);
        } else if (v == loginButton) {
            // Trimmed as in the bind form; an invalid email is reported before the password is
            // checked.
            String email = emailInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            if (!AccountStore.isValidEmail(email)) {
                GameSdkCenter.getInstance().showToast(ResourceUtil.getStringResource("com_veldatix_sdk_tip_email_error"));
            } else if (!AccountStore.isValidPassword(password)) {
                GameSdkCenter.getInstance().showToast(ResourceUtil.getStringResource("com_veldatix_sdk_tip_psd"));
            } else {
                // No network call is made here; ControlUI shows an email login loading built with
                // these values, and that loading replaces this form.
                ControlUI.getInstance().loginWithEmail(email, password);
            }
        }
    }
}
