/*
 * Form that checks an email and password locally, sends them to the service handler on a worker
 * thread, and applies the reply on the main thread. On success it updates the shared AppConfig,
 * the persisted bound flag and the saved accounts list, then closes itself through ControlUI. On
 * failure it shows the server's message or a generic error. Simply opening the form marks
 * bindPrompted in the shared config.
 */
package com.veldatix.sdk.inner.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.net.ApiResponse;
import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.ui.BaseDialog;
import com.veldatix.sdk.inner.ui.ResourceUtil;
import com.veldatix.sdk.inner.utils.AccountStore;

import org.json.JSONObject;

/**
 * Binds an email and password to the logged-in account.
 */
public class BindEmailDialog extends BaseDialog implements View.OnClickListener {

    private EditText emailInput;
    private EditText passwordInput;
    private ImageView backButton;
    private Button bindButton;

    public BindEmailDialog(Context context) {
        super(TYPE.LOGIN_DIALOG, context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up by resource name; an id missing from the layout gives null, and the
        // setOnClickListener call below then throws.
        setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_bind_email", "layout"));
        emailInput = (EditText) findViewById(ResourceUtil.getResourceId("et_bind_email", "id"));
        passwordInput = (EditText) findViewById(ResourceUtil.getResourceId("et_bind_password", "id"));
        backButton = (ImageView) findViewById(ResourceUtil.getResourceId("iv_bind_email_back", "id"));
        bindButton = (Button) findViewById(ResourceUtil.getResourceId("btn_bind_email", "id"));
        backButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        // Shown once: the prompt is not repeated after later logins.
        GameSdkCenter.getInstance().getSdkData().bindPrompted = true;
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            // Back closes this dialog through ControlUI, which also clears its slot; no other form
            // is opened.
            ControlUI.getInstance().dismissDialog();
        } else if (v == bindButton) {
            // Both inputs are trimmed, so surrounding spaces never reach validation or the server.
            final String email = emailInput.getText().toString().trim();
            final String password = passwordInput.getText().toString().trim();
            // The email is checked first, so only the first invalid field is reported.
            if (!AccountStore.isValidEmail(email)) {
                GameSdkCenter.getInstance().showToast(ResourceUtil.getStringResource("com_veldatix_sdk_tip_email_error"));
            } else if (!AccountStore.isValidPassword(password)) {
                GameSdkCenter.getInstance().showToast(ResourceUtil.getStringResource("com_veldatix_sdk_tip_psd"));
            } else {
                // The network call runs off the main thread, and its result is sent back to the
                // main thread because onBindResult shows toasts and closes the dialog.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ApiResponse response = GameSdkCenter.getInstance().getServiceHandler().bindEmail(email, password);
                        GameSdkCenter.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null response is passed on as a null state, which onBindResult
                                // treats as a failure.
                                onBindResult(response == null ? null : response.state, email, password);
                            }
                        });
                    }
                }).start();
            }
        }
    }

    private void onBindResult(JSONObject state, String email, String password) {
        // Only code 1 counts as success, and a missing code reads as 0.
        if (state != null && state.optInt("code", 0) == 1) {
            AppConfig appConfig = GameSdkCenter.getInstance().getSdkData();
            appConfig.emailBound = true;
            // The bound flag is set in memory and also saved in preferences, so it survives a
            // restart.
            AccountStore.saveBoolean(context, "isBindEmail", true);
            // saveAccount removes any older entry with this email, appends this one as the last
            // entry and rewrites the stored list.
            AccountStore.saveAccount(context, appConfig.accounts, email, password);
            appConfig.currentAccount.setEmail(email);
            appConfig.currentAccount.setPassword(password);
            GameSdkCenter.getInstance().showToast(ResourceUtil.getStringResource("com_veldatix_sdk_bind_success"));
            // The reply may arrive after the user has closed this form. In that case dismissDialog
            // is skipped, because it would close whatever dialog ControlUI is showing now.
            if (isShowing()) {
                ControlUI.getInstance().dismissDialog();
            }
        } else {
            // Falls back to the generic error text when there is no state or its msg is empty.
            String msg = state == null ? "" : state.optString("msg");
            GameSdkCenter.getInstance().showToast(TextUtils.isEmpty(msg) ? ResourceUtil.getStringResource("com_veldatix_sdk_tip_error") : msg);
        }
    }
}
