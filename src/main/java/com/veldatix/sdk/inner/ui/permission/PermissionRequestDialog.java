/*
 * Non-cancellable explanation dialog whose single button closes it and passes the permissions and
 * callback to PermissionUtil.requestPermissions. The text and the button label come from string
 * resources named by textName and buttonName, which a subclass can change before the dialog is
 * created. Every resource is looked up by name in the activity's package.
 */
package com.veldatix.sdk.inner.ui.permission;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veldatix.sdk.inner.callback.PermissionCallback;
import com.veldatix.sdk.inner.utils.PermissionUtil;

/**
 * Explains why the permissions are needed, then asks Android for them.
 */
public class PermissionRequestDialog extends Dialog implements View.OnClickListener {

    protected final Activity activity;
    private final String[] permissions;
    private final PermissionCallback callback;
    protected String textName = "com_veldatix_sdk_permission_request";
    protected String buttonName = "com_veldatix_sdk_label_ok";

    public PermissionRequestDialog(Activity activity, String[] permissions, PermissionCallback callback) {
        super(activity);
        this.activity = activity;
        this.permissions = permissions;
        this.callback = callback;
        // A window feature must be requested before content is set, so this call sits in the
        // constructor, ahead of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private int res(String name, String type) {
        // Returns 0 when no resource of that name and type exists in the activity's package.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(res("com_veldatix_sdk_permission", "layout"));
        ((TextView) findViewById(res("tv_permission_content", "id"))).setText(res(textName, "string"));
        Button button = (Button) findViewById(res("btn_permission", "id"));
        button.setText(res(buttonName, "string"));
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Closed first; because back and outside taps cannot cancel this dialog, this button is
        // the only way the request is made.
        dismiss();
        PermissionUtil.requestPermissions(activity, permissions, callback);
    }
}
