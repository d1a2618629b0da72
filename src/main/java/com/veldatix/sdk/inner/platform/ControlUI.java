/*
 * Central switcher for the SDK's windows. Each public method wraps its work in onUi so that it
 * runs on the main thread; showNow then closes both current windows and shows and records the new
 * one. The shared state is the two slots, currentDialog and currentLoading; dismissDialog and
 * hideLoading each clear one slot. Login flows chain through here: a form or tip dialog calls back
 * into ControlUI to start a loading, and that loading replaces the dialog. The singleton is
 * created lazily under a lock, and the handlers are static fields set from outside.
 */
package com.veldatix.sdk.inner.platform;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.base.GoogleAccount;
import com.veldatix.sdk.inner.base.PayOrder;
import com.veldatix.sdk.inner.ui.account.BindEmailDialog;
import com.veldatix.sdk.inner.ui.account.EmailLoginDialog;
import com.veldatix.sdk.inner.ui.account.LoginMainDialog;
import com.veldatix.sdk.inner.ui.account.PasswordModifyDialog;
import com.veldatix.sdk.inner.ui.account.PasswordResetDialog;
import com.veldatix.sdk.inner.ui.account.PasswordRetrieveDialog;
import com.veldatix.sdk.inner.ui.account.RegisterDialog;
import com.veldatix.sdk.inner.ui.loading.EmailLoginLoadingDialog;
import com.veldatix.sdk.inner.ui.loading.FacebookLoginLoadingDialog;
import com.veldatix.sdk.inner.ui.loading.GoogleLoginLoading;
import com.veldatix.sdk.inner.ui.loading.InitLoadingDialog;
import com.veldatix.sdk.inner.ui.loading.LoginSuccessLoading;
import com.veldatix.sdk.inner.ui.loading.RegisterLoading;
import com.veldatix.sdk.inner.ui.loading.VisitorLoginLoading;
import com.veldatix.sdk.inner.ui.logintip.CountdownDialog;
import com.veldatix.sdk.inner.ui.logintip.EmailTipDialog;
import com.veldatix.sdk.inner.ui.logintip.FacebookTipDialog;
import com.veldatix.sdk.inner.ui.logintip.GoogleTipDialog;
import com.veldatix.sdk.inner.ui.logintip.VisitorTipDialog;
import com.veldatix.sdk.inner.ui.pay.PayWebDialog;

/**
 * Shows the SDK's dialogs and loadings on the main thread; at most one of them is up at a time.
 */
public class ControlUI {

    /**
     * Selects the form that createDialog builds; LOGIN_MAIN has no case of its own and is built by
     * the default branch.
     */
    public enum DIALOG_TYPE {
        LOGIN_MAIN, LOGIN_EMAIL, REG_EMAIL, RETRIEVE_PASSWORD, RESET_PASSWORD, MODIFY_PASSWORD, BIND_EMAIL
    }

    /**
     * Stored by setHandler and returned by getHandler; ControlUI itself never posts to it.
     */
    public static Handler uiHandler;
    /**
     * Set through setLoginHandler only; this class has no getter for it.
     */
    public static Handler loginHandler;

    private static ControlUI instance;
    /**
     * After showNow at most one of the two slots is filled, because showNow empties both before
     * filling one.
     */
    private Dialog currentDialog;
    private Dialog currentLoading;

    /**
     * Creates the single instance on first use; synchronized so two threads cannot each create
     * one.
     */
    public static synchronized ControlUI getInstance() {
        if (instance == null) {
            instance = new ControlUI();
        }
        return instance;
    }

    public static void setHandler(Handler handler) {
        uiHandler = handler;
    }

    public static Handler getHandler() {
        return uiHandler;
    }

    public static void setLoginHandler(Handler handler) {
        loginHandler = handler;
    }

    /**
     * Tip and loading windows use the SDK center's stored context, while showDialog, init and
     * openPayPage use the context the caller passes.
     */
    private Context context() {
        return GameSdkCenter.getInstance().getContext();
    }

    /**
     * On the main looper r runs before this method returns. From any other thread r is handed to
     * GameSdkCenter.runOnUiThread and the call returns at once, so callers must not expect the
     * window to be up yet.
     */
    private void onUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            GameSdkCenter.getInstance().runOnUiThread(r);
        }
    }

    /** Runs on the main thread: closes whatever is up, then shows the new dialog or loading. */
    private void showNow(Dialog d, boolean loading) {
        // Closing first keeps the one-window rule, so showing a loading also removes the form that
        // started it, for example the email form when its login loading appears.
        closeAll();
        if (loading) {
            currentLoading = d;
        } else {
            currentDialog = d;
        }
        d.show();
    }

    private void closeAll() {
        if (currentDialog instanceof CountdownDialog) {
            // its ticks go to whichever handler is registered, so a closed tip must not tick on
            ((CountdownDialog) currentDialog).stopCountdown();
        }
        // Each slot is dismissed and cleared separately, so either one may already be empty.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        if (currentLoading != null) {
            currentLoading.dismiss();
            currentLoading = null;
        }
    }

    public void init(final AppConfig appConfig, final Context context, final String appId, final String appKey) {
        // Initialisation is shown as a loading built from the config, the caller's context and the
        // app credentials.
        onUi(() -> showNow(new InitLoadingDialog(appConfig, context, appId, appKey), true));
    }

    public void showDialog(final Context context, final DIALOG_TYPE type, final String extra) {
        // extra reaches only RESET_PASSWORD, which takes it as a constructor argument; every other
        // type ignores it.
        onUi(() -> showNow(createDialog(context, type, extra), false));
    }

    private Dialog createDialog(Context context, DIALOG_TYPE type, String extra) {
        switch (type) {
            case LOGIN_EMAIL:
                return new EmailLoginDialog(context);
            case REG_EMAIL:
                return new RegisterDialog(context);
            case RETRIEVE_PASSWORD:
                return new PasswordRetrieveDialog(context);
            case RESET_PASSWORD:
                return new PasswordResetDialog(context, extra);
            case MODIFY_PASSWORD:
                return new PasswordModifyDialog(context);
            case BIND_EMAIL:
                return new BindEmailDialog(context);
            default:
                return new LoginMainDialog(context);
        }
    }

    /**
     * Clears only the dialog slot, so any loading stays up.
     */
    public void dismissDialog() {
        onUi(() -> {
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        });
    }

    /**
     * Clears only the loading slot, so any dialog stays up.
     */
    public void hideLoading() {
        onUi(() -> {
            if (currentLoading != null) {
                currentLoading.dismiss();
                currentLoading = null;
            }
        });
    }

    /**
     * The four tip methods put a tip dialog for their login type in the dialog slot, replacing
     * whatever loading was showing.
     */
    public void showVisitorLogin() {
        onUi(() -> showNow(new VisitorTipDialog(context()), false));
    }

    public void showEmailLogin() {
        onUi(() -> showNow(new EmailTipDialog(context()), false));
    }

    public void showFacebookLogin() {
        onUi(() -> showNow(new FacebookTipDialog(context()), false));
    }

    public void showGoogleLogin() {
        onUi(() -> showNow(new GoogleTipDialog(context()), false));
    }

    /**
     * From here on, each login method puts a loading in the loading slot, built with the
     * credentials or account it receives; the loading replaces any open form.
     */
    public void visitorLogin() {
        onUi(() -> showNow(new VisitorLoginLoading(context()), true));
    }

    public void loginWithEmail(final String email, final String password) {
        onUi(() -> showNow(new EmailLoginLoadingDialog(context(), email, password), true));
    }

    public void registerByEmail(final String email, final String password) {
        onUi(() -> showNow(new RegisterLoading(context(), email, password), true));
    }

    public void loginFacebookToken(final String userId, final String token) {
        onUi(() -> showNow(new FacebookLoginLoadingDialog(context(), userId, token), true));
    }

    public void onGoogleAccount(final GoogleAccount account) {
        onUi(() -> showNow(new GoogleLoginLoading(context(), account), true));
    }

    public void onLoginSuccess(final String loginType) {
        // guest is set on the calling thread before the loading is scheduled, so it is already
        // current when onUi defers the UI work. Only the exact string "visitor" makes it true.
        GameSdkCenter.getInstance().getSdkData().guest = "visitor".equals(loginType);
        onUi(() -> showNow(new LoginSuccessLoading(context(), loginType), true));
    }

    public void openPayPage(final Context context, final PayOrder payOrder, final String payUrl) {
        // The pay page uses the dialog slot, so a later hideLoading leaves it open, but
        // dismissDialog or any new window closes it.
        onUi(() -> showNow(new PayWebDialog(context, payOrder, payUrl), false));
    }
}
