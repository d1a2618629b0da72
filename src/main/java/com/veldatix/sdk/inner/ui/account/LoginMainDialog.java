/*
 * Entry login form whose four buttons each start one login route. The visitor button goes straight
 * to a loading and the email button opens the email form, both replacing this dialog through
 * ControlUI's single window slot. Facebook and Google first close this dialog through ControlUI
 * and then call GameSdkCenter.
 */
package com.veldatix.sdk.inner.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.ui.BaseDialog;
import com.veldatix.sdk.inner.ui.ResourceUtil;

/**
 * The main login dialog: visitor, email, Facebook or Google.
 */
public class LoginMainDialog extends BaseDialog implements View.OnClickListener {

    private Button visitorButton;
    private Button emailButton;
    private Button facebookButton;
    private Button googleButton;

    public LoginMainDialog(Context context) {
        super(TYPE.LOGIN_DIALOG, context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_login_main", "layout"));
        visitorButton = bind("btn_login_main_visitor");
        emailButton = bind("btn_login_main_email");
        facebookButton = bind("btn_login_main_facebook");
        googleButton = bind("btn_login_main_google");
    }

    /**
     * Finds a button by resource name and makes this dialog its listener; a missing id gives null
     * and throws here.
     */
    private Button bind(String id) {
        Button button = (Button) findViewById(ResourceUtil.getResourceId(id, "id"));
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by identity against the stored buttons.
        if (v == visitorButton) {
            ControlUI.getInstance().visitorLogin();
        } else if (v == emailButton) {
            ControlUI.getInstance().showDialog(context, ControlUI.DIALOG_TYPE.LOGIN_EMAIL, "");
        } else if (v == facebookButton) {
            // The sign-in runs in its own activity; its result opens the loading.
            ControlUI.getInstance().dismissDialog();
            GameSdkCenter.getInstance().loginFacebook();
        } else if (v == googleButton) {
            // Same order as the Facebook button: close this dialog first, then start the Google
            // sign-in.
            ControlUI.getInstance().dismissDialog();
            GameSdkCenter.getInstance().loginGoogle();
        }
    }
}
