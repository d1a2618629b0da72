/*
 * Base Dialog for the SDK's full-screen UI, sized from the static measurements in ScreenInfo. The
 * constructor strips the title and makes the background transparent. onCreate turns off dimming,
 * blocks cancelling by back key or outside touch, and computes dialogWidth, dialogHeight and scale
 * from the TYPE; show() then writes that size into the window. ScreenInfo.loadDisplayInfo must
 * have run first, otherwise the widths and densityDpi are 0. Subclasses size views through scale()
 * and the weighted LinearLayout helpers, and any instance can open separate treaty, privacy, tip
 * or agreement popups built from layout resources found by name through ResourceUtil.
 */
package com.veldatix.sdk.inner.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldatix.sdk.inner.utils.AccountStore;

public class BaseDialog extends Dialog {
    protected int offsetY = 0;
    protected int offsetX = 0;
    protected TYPE type;

    /**
     * Chooses the sizing rule in calculateDialogSize, where each value has its own case.
     */
    public enum TYPE {
        LOGIN_DIALOG, PAY, LOADING_DIALOG;
    }

    // 对话框大小
    protected float dialogWidth, dialogHeight;
    protected float scale;
    protected Context context;

    public BaseDialog(TYPE type, Context context) {
        super(context);
        this.context = context;
        this.type = type;
        // Window features must be requested before any content is added to the dialog, so this
        // happens in the constructor rather than later.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setDimAmount(0);

        this.setCanceledOnTouchOutside(false);
        // With both set to false, neither a touch outside nor the back key closes the dialog, so
        // subclasses have to dismiss it themselves.
        this.setCancelable(false);
        calculateDialogSize();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On KitKat and later, gaining focus re-applies immersive sticky mode, which hides the
        // status and navigation bars while letting a swipe reveal them briefly. The else branch
        // runs on older versions and also whenever focus is lost, and in that case it only sets
        // FLAG_FULLSCREEN.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav
                            // bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status
                            // bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Landscape login dialogs use loginWidthRatio and loginHeightRatio, and portrait ones use the
     * Alt pair; both pairs are applied in calculateDialogSize.
     */
    protected final float loginWidthRatio = 0.7f;
    protected final float loginWidthRatioAlt = 0.9f;
    protected final float loginHeightRatio = 0.68f;
    protected final float loginHeightRatioAlt = 0.8f;
    protected final float payWidthRatio = 0.5f;
    protected final float payWidthRatioAlt = 0.85f;
    protected final float payHeightRatio = 0.5f;
    protected final float payHeightRatioAlt = 0.9f;
    protected final float loadingWidthRatio = 0.9f;
    protected final float loadingWidthRatioAlt = 0.9f;
    protected final float loadingHeightRatio = 0.9f;
    protected final float marginRatio = 0.4f;
    protected final float paddingRatio = 0.8f;
    protected final float contentRatio = 0.95f;
    public final int minDialogWidth = 370;
    public final int loadingWidth = 120;
    public final int loadingHeight = 120;
    public final float titleRatio = 0.48f;
    public final float textRatio = 0.858f;
    public final float iconRatio = 1.05f;
    public final float buttonRatio = 0.73f;
    public final float buttonRatioAlt = 0.816f;
    public final float lineSpacing = 1.4f;
    public final float imageRatio = 0.622f;
    protected final float titleTextSize = 14f;
    protected final float bodyTextSize = 14f;
    protected final float buttonTextSize = 13f;
    protected final float smallPadding = 8f;
    protected final float mediumPadding = 10f;
    protected final float tinyPadding = 7.5f;

    /**
     * Login sizes follow the screen width: a 1000 px wide landscape screen gives 700 by 476, and a
     * 1000 px wide portrait screen gives 900 by 720. PAY fills the screen, and LOADING_DIALOG
     * spans the full width at loadingHeight pixels tall. Login results are truncated to int before
     * being stored.
     */
    private void calculateDialogSize() {
        switch (type) {
            case LOGIN_DIALOG:
                // 0 为横屏
                if (ScreenInfo.orientation == 0) {
                    dialogWidth = (int) (ScreenInfo.screenWidth * loginWidthRatio);
                    dialogHeight = (int) (dialogWidth * loginHeightRatio);
                } else {
                    dialogWidth = (int) (ScreenInfo.screenWidth * loginWidthRatioAlt);
                    dialogHeight = (int) (dialogWidth * loginHeightRatioAlt);
                }
                break;
            case PAY:
                dialogWidth = ScreenInfo.screenWidth;
                dialogHeight = ScreenInfo.screenHeight;
                break;
            case LOADING_DIALOG:
                dialogWidth = ScreenInfo.screenWidth;
                dialogHeight = loadingHeight;
                break;
        }
        // scale is half the dialog diagonal in inches. For 700 by 476 at densityDpi 320 the
        // diagonal is about 846.5 px, which gives a scale of about 1.32. With densityDpi still 0
        // the result is NaN or Infinity.
        scale = (float) Math.sqrt(dialogWidth * dialogWidth + dialogHeight
                * dialogHeight)
                / ScreenInfo.densityDpi / 2;
    }

    /**
     * A height of 0 with a weight lets a vertical LinearLayout share its height among children by
     * weight; createColumnParams does the same for width in a horizontal layout.
     */
    protected LinearLayout.LayoutParams createRowParams(float weight) {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, weight);
    }

    protected LinearLayout.LayoutParams createColumnParams(float weight) {
        return new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, weight);
    }

    protected LinearLayout createImageLayout(int resid, float ratio,
                                             Context context) {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        // The image row has weight ratio out of ratio + 2, so a ratio of 1 gives it one third of
        // the height. The spare weight stays empty, and the centre gravity places the image in the
        // middle.
        l.setWeightSum(ratio + 2);

        ImageView view = new ImageView(context);
        view.setImageBitmap(BitmapFactory.decodeResource(
                context.getResources(), resid));
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        l.addView(view, createRowParams(ratio));
        return l;
    }

    /**
     * Multiplies a base size by the value computed in calculateDialogSize, so it returns 0 if
     * called before onCreate has run.
     */
    public float scale(float i) {
        return i * scale;
    }

    View.OnClickListener emptyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // do nothing
        }
    };

    /**
     * 协议弹窗
     */
    public void showTreaty() {
        // Each call builds a new stand-alone Dialog on the stored context, separate from this
        // BaseDialog's window. An id name missing from the layout makes getResourceId return 0 and
        // findViewById return null, and the following calls then throw.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AccountStore.applyDialogStyle(dialog);
        dialog.setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_treaty", "layout"));
        Button btnExit = (Button) dialog.findViewById(ResourceUtil.getResourceId("com_veldatix_sdk_treaty_btn", "id"));
        TextView tvTitle = (TextView) dialog.findViewById(ResourceUtil.getResourceId("com_veldatix_sdk_treaty_title", "id"));
        TextView tvContent = (TextView) dialog.findViewById(ResourceUtil.getResourceId("com_veldatix_sdk_treaty_content", "id"));
        tvTitle.setText(ResourceUtil.getStringResource("com_veldatix_sdk_treaty_title"));
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvContent.setText(Html.fromHtml(AccountStore.readHtml(context, "YOOGAMEargeemt")));

        btnExit.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {

                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 隐私协议
     */
    public void showUserTreaty() {
        // Uses the same layout and button wiring as showTreaty; only the title string and the
        // readHtml name differ.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AccountStore.applyDialogStyle(dialog);
        dialog.setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_treaty", "layout"));
        Button btnExit = (Button) dialog.findViewById(ResourceUtil.getResourceId("com_veldatix_sdk_treaty_btn", "id"));
        TextView tvTitle = (TextView) dialog.findViewById(ResourceUtil.getResourceId("com_veldatix_sdk_treaty_title", "id"));
        TextView tvContent = (TextView) dialog.findViewById(ResourceUtil.getResourceId("com_veldatix_sdk_treaty_content", "id"));
        tvTitle.setText(ResourceUtil.getStringResource("com_veldatix_sdk_treaty_title_user"));
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvContent.setText(Html.fromHtml(AccountStore.readHtml(context, "YOOGAMEPP")));

        btnExit.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {

                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 消息弹窗
     */
    public void showTip(String info) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AccountStore.applyDialogStyle(dialog);
        dialog.setContentView(ResourceUtil.getResourceId("com_veldatix_sdk_tip", "layout"));
        Button btnExit = (Button) dialog.findViewById(ResourceUtil.getResourceId("btn_tip", "id"));
        TextView tvContent = (TextView) dialog.findViewById(ResourceUtil.getResourceId("tv_tip_content", "id"));
        TextView tvTime = (TextView) dialog.findViewById(ResourceUtil.getResourceId("tv_tip_time", "id"));

        tvContent.setText(info);
        // ScrollingMovementMethod lets a long tip scroll inside the TextView instead of being cut
        // off at the view's height.
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        btnExit.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {

                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The array reference is final, but its single element can still be changed, including from
     * anonymous inner classes.
     */
    public final boolean[] enabled = {true};

    /**
     * passwordHidden starts true, so the first call shows the text as plain and sets the "hide"
     * icon, and each call then flips the flag. The flag is one per dialog and is shared by every
     * EditText passed in.
     */
    public void togglePasswordVisibility(EditText et, ImageView iv) {
        String drawableName;
        if (passwordHidden) {
            et.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
            // Changing the transformation method can reset the cursor, so it is put back at the
            // end of the text.
            et.setSelection(et.getText().toString().length());
            drawableName = "com_veldatix_sdk_password_hide";
        } else {
            et.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
            et.setSelection(et.getText().toString().length());
            drawableName = "com_veldatix_sdk_password_see";
        }
        iv.setImageResource(ResourceUtil.getResourceId(drawableName, "drawable"));
        passwordHidden = !passwordHidden;
    }

    private Boolean passwordHidden = true;

    /**
     * Builds a plain AlertDialog whose only button dismisses it; nothing else happens on close.
     */
    public void showAgreementTips() {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        String tips = ResourceUtil
                .getStringResource("com_veldatix_sdk_treaty_agreed_tips");
        String leave = ResourceUtil
                .getStringResource("com_veldatix_sdk_button_leave");
        ad.setMessage(tips).setPositiveButton(leave, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.create().show();
    }


    /**
     * 显示对话窗
     */
    @Override
    public void show() {
        // super.show() runs onCreate on the first show, and onCreate is where dialogWidth and
        // dialogHeight are computed, so the size can only be applied after it.
        super.show();
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = (int) dialogWidth;// 定义宽度
        lp.height = (int) dialogHeight;// 定义高度
        this.getWindow().setAttributes(lp);
    }

}
