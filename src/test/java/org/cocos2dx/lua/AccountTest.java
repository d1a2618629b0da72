/*
 * Robolectric tests that drive the account dialogs through the stub Driver by view id name. They
 * check results against the stub server, the stored accounts and the recorded script messages.
 * Each test begins from LoginTest.started(), and shared helpers chain common steps: registered
 * leaves the email login dialog on top, tipText reads and closes a tip, and emailLogin reports
 * whether a login reached the success loading screen. The stub.bindEmail property, set by one
 * test, is cleared after each test so it cannot carry into the next.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.ui.account.BindEmailDialog;
import com.veldatix.sdk.inner.ui.account.EmailLoginDialog;
import com.veldatix.sdk.inner.ui.account.PasswordModifyDialog;
import com.veldatix.sdk.inner.ui.account.PasswordResetDialog;
import com.veldatix.sdk.inner.ui.account.PasswordRetrieveDialog;
import com.veldatix.sdk.inner.ui.loading.LoginSuccessLoading;
import com.veldatix.sdk.inner.utils.AccountStore;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stub.Driver;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void start() {
        LoginTest.started();
    }

    @After
    public void resetServer() {
        System.clearProperty("stub.bindEmail");
    }

    /** Registers an account from the email login dialog, which is on top afterwards. */
    static void registered(String email, String password) {
        LoginTest.login();
        Driver.tap("btn_login_main_email");
        Driver.tap("tv_login_email_register");
        LoginTest.register(email, password);
        assertTrue(Driver.waitTop(EmailLoginDialog.class, 8));
    }

    static String tipText() {
        // The tip appears asynchronously, so the helper waits for its view before reading. Tapping
        // btn_tip closes the tip, so a later call sees the next one.
        Driver.waitFor(() -> Driver.view("tv_tip_content") != null, 8);
        String text = ((TextView) Driver.view("tv_tip_content")).getText().toString();
        Driver.tap("btn_tip");
        return text;
    }

    static boolean emailLogin(String email, String password) {
        // Clearing the recorded messages first means only an error from this attempt can end the
        // wait.
        Driver.lua().clear();
        Driver.type("et_login_email", email);
        Driver.type("et_login_password", password);
        Driver.tap("btn_login_email_login");
        // The wait ends on either outcome, and the second check then tells success from failure. A
        // timeout also returns false.
        return Driver.waitFor(() -> Driver.top() instanceof LoginSuccessLoading || Driver.luaFunc("error", 0) != null, 8)
                && Driver.top() instanceof LoginSuccessLoading;
    }

    @Test
    public void aMailedCodeResetsThePassword() throws Exception {
        registered("retrieve@example.com", "old123");
        Driver.tap("tv_login_email_retrieve");
        assertTrue(Driver.top() instanceof PasswordRetrieveDialog);
        Driver.type("password_retrieve_email", "retrieve@example.com");
        // a second tap before the first request returns leaves no countdown running
        Driver.view("password_retrieve_get_code").performClick();
        // performClick sends the first request directly and Driver.tap sends the second. Each
        // request yields its own success tip, read and closed in turn below.
        Driver.tap("password_retrieve_get_code");
        assertEquals(Driver.string("com_veldatix_sdk_tip_code_success"), tipText());
        assertEquals(Driver.string("com_veldatix_sdk_tip_code_success"), tipText());
        Driver.sleepIdle(1.5);
        assertEquals(Driver.string("com_veldatix_sdk_button_get_code"),
                ((TextView) Driver.view("password_retrieve_get_code")).getText().toString());
        // Reads the code the stub server mailed from its private emailCodes map, keyed by email
        // address.
        Map<String, String> mail = ReflectionHelpers.getField(StubServer.start(), "emailCodes");
        String code = mail.get("retrieve@example.com");

        // Picks a code that differs from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        Driver.type("password_retrieve_auth_code", code.equals("000000") ? "111111" : "000000");
        Driver.tap("password_retrieve_next");
        assertEquals(Driver.string("com_veldatix_sdk_tip_code_error"), tipText());

        Driver.type("password_retrieve_auth_code", code);
        Driver.tap("password_retrieve_next");
        assertTrue(Driver.waitTop(PasswordResetDialog.class, 8));
        Driver.type("et_reset_password_new", "new123");
        Driver.tap("btn_reset_password");
        assertTrue(Driver.waitToast(Driver.string("com_veldatix_sdk_tip_psd_reset_success"), 8));
        assertTrue(Driver.waitTop(EmailLoginDialog.class, 1));
        // The SDK's current account already holds the new password before any new login.
        assertEquals("new123", GameSdkCenter.getInstance().getSdkData().currentAccount.getPassword());

        // The old password must now fail and leave the email dialog on top, and the new one must
        // log in.
        assertFalse(emailLogin("retrieve@example.com", "old123"));
        assertTrue(Driver.waitTop(EmailLoginDialog.class, 2));
        assertTrue(emailLogin("retrieve@example.com", "new123"));
    }

    @Test
    public void aPasswordChangeChecksItsInputAndTheOldPassword() throws Exception {
        registered("modify@example.com", "old123");
        Driver.tap("tv_login_email_modify");
        assertTrue(Driver.top() instanceof PasswordModifyDialog);
        // Each row holds the email, old password, new password and expected toast key: a malformed
        // email, a three-letter new password, and a new password equal to the old one.
        String[][] refused = {
                {"modify@", "old123", "new123", "com_veldatix_sdk_tip_email_error"},
                {"modify@example.com", "old123", "new", "com_veldatix_sdk_tip_psd"},
                {"modify@example.com", "old123", "old123", "com_veldatix_sdk_tip_psd_same"}};
        for (String[] input : refused) {
            Driver.type("et_modify_password_email", input[0]);
            Driver.type("et_modify_password_old", input[1]);
            Driver.type("et_modify_password_new", input[2]);
            Driver.tap("btn_modify_password");
            assertTrue(input[3], Driver.waitToast(Driver.string(input[3]), 2));
        }
        Driver.type("et_modify_password_email", "modify@example.com");
        Driver.type("et_modify_password_old", "bad123");
        Driver.type("et_modify_password_new", "new123");
        Driver.tap("btn_modify_password");
        // The failure toast appends the server's message after a colon.
        assertTrue(Driver.waitToast(Driver.string("com_veldatix_sdk_tip_psd_mod_failed") + ":wrong old password", 8));

        // The email and new password stay as typed above; only the old password is corrected.
        Driver.type("et_modify_password_old", "old123");
        Driver.tap("btn_modify_password");
        assertTrue(Driver.waitToast(Driver.string("com_veldatix_sdk_tip_psd_mod_success"), 8));
        // The change is also persisted: the first stored account now holds new123.
        assertEquals("new123", AccountStore.loadAccounts(Driver.activity).get(0).getPassword());
    }

    @Test
    public void bindingAnEmailCountsOnceAndRefusesATakenEmail() throws Exception {
        registered("taken@example.com", "abc123");
        // The property is set before the second LoginTest.started() call, and the @After hook
        // clears it.
        System.setProperty("stub.bindEmail", "1");
        LoginTest.started();
        LoginTest.login();
        Driver.tap("btn_login_main_facebook");
        // Feeds a successful Facebook login result for user fb-binder, which must lead to the bind
        // email dialog.
        Driver.result(Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-binder").putExtra(LoginManager.EXTRA_TOKEN, "token"));
        assertTrue(Driver.waitTop(BindEmailDialog.class, 8));
        Driver.type("et_bind_email", "taken@example.com");
        Driver.type("et_bind_password", "abc123");
        Driver.tap("btn_bind_email");
        // A refused bind shows up as a second toast, and the SDK must not mark the email as bound.
        assertTrue(Driver.waitFor(() -> Driver.toasts().size() > 1, 8));
        assertFalse(GameSdkCenter.getInstance().getSdkData().emailBound);

        Driver.type("et_bind_email", "binder@example.com");
        Driver.tap("btn_bind_email");
        assertTrue(Driver.waitToast(Driver.string("com_veldatix_sdk_bind_success"), 8));
        // A successful bind is also saved in AccountStore under isBindEmail.
        assertTrue(AccountStore.readBoolean(Driver.activity, "isBindEmail"));

        GameSdkCenter.getInstance().logout();
        Driver.lua().clear();
        // Logging in again as the same Facebook user must return the bound email and must not
        // offer the bind dialog a second time.
        LoginTest.login();
        Driver.tap("btn_login_facebook_tip_switch");
        Driver.tap("btn_login_main_facebook");
        Driver.result(Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-binder").putExtra(LoginManager.EXTRA_TOKEN, "token"));
        assertEquals("binder@example.com", LoginTest.loginResult().getString("email"));
        // A short idle gives the dialog time to appear before the test asserts that it did not.
        Driver.sleepIdle(0.5);
        assertFalse(Driver.top() instanceof BindEmailDialog);
    }

    @Test
    public void theRegisterDialogShowsBothAgreementsAndTogglesItsTick() {
        LoginTest.login();
        Driver.tap("btn_login_main_email");
        Driver.tap("tv_login_email_register");
        // The yg and user links each open the agreement dialog, which is checked by text from its
        // content and then closed with its button.
        Driver.tap("com_veldatix_sdk_register_email_iv_treaty_yg");
        assertTrue(((TextView) Driver.view("com_veldatix_sdk_treaty_content")).getText().toString().contains("you accept these terms"));
        Driver.tap("com_veldatix_sdk_treaty_btn");
        Driver.tap("com_veldatix_sdk_register_email_iv_treaty_user");
        assertEquals(Driver.string("com_veldatix_sdk_treaty_title_user"), ((TextView) Driver.view("com_veldatix_sdk_treaty_title")).getText().toString());
        assertTrue(((TextView) Driver.view("com_veldatix_sdk_treaty_content")).getText().toString().contains("We do not sell your data"));
        Driver.tap("com_veldatix_sdk_treaty_btn");

        // Each tap toggles the tick between the gray and red drawables, compared by the resource
        // id each drawable was created from.
        ImageView tick = (ImageView) Driver.view("com_veldatix_sdk_register_email_iv_treaty");
        Driver.tap("com_veldatix_sdk_register_email_iv_treaty");
        assertEquals(image("com_veldatix_sdk_treaty_gray"), shadowOf(tick.getDrawable()).getCreatedFromResId());
        Driver.tap("com_veldatix_sdk_register_email_iv_treaty");
        assertEquals(image("com_veldatix_sdk_treaty_red"), shadowOf(tick.getDrawable()).getCreatedFromResId());
    }

    static int image(String name) {
        // getIdentifier returns 0 when no drawable has that name, which makes the image assertions
        // fail.
        return Driver.activity.getResources().getIdentifier(name, "drawable", Driver.activity.getPackageName());
    }
}
