/*
 * Drives the SDK's login flows under Robolectric. Each test sends a login request through the Lua
 * bridge, taps dialog buttons by view name through Driver, and then checks the JSON that reached
 * Lua, the toasts, and what AccountStore saved. The static helpers are shared with PayTest and
 * VoiceChatTest: started() launches and waits for the init message, login() sends the request and
 * runs pending work, and loginResult() and error() parse the Lua message for that func. Server
 * behaviour is steered by the system properties stub.appKey and stub.bindEmail, which resetServer
 * puts back after each test.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.ui.account.BindEmailDialog;
import com.veldatix.sdk.inner.ui.account.EmailLoginDialog;
import com.veldatix.sdk.inner.ui.account.LoginMainDialog;
import com.veldatix.sdk.inner.ui.account.RegisterDialog;
import com.veldatix.sdk.inner.ui.loading.LoginSuccessLoading;
import com.veldatix.sdk.inner.ui.logintip.VisitorTipDialog;
import com.veldatix.sdk.inner.utils.AccountStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Driver;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void start() {
        started();
    }

    /**
     * Static so the other test classes can launch the same way. StartTest passes false to launch
     * instead, which brings up the permission prompt first.
     */
    static void started() {
        Driver.launch(true);
        assertNotNull(Driver.luaFunc("init", 10));
    }

    /**
     * Tests set stub.appKey to a wrong key to make the server refuse requests, and set
     * stub.bindEmail to turn on the bind prompt. Both are restored here so the next test starts
     * from the default key and no bind switch.
     */
    @After
    public void resetServer() {
        System.clearProperty("stub.bindEmail");
        System.setProperty("stub.appKey", "stubAppKey1001");
    }

    static void login() {
        // The request needs only the func field. Which dialog opens depends on what was logged in
        // before.
        LuaJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
        Driver.idle();
    }

    static JSONObject loginResult() throws Exception {
        String login = Driver.luaFunc("login", 8);
        assertNotNull(login);
        return new JSONObject(login);
    }

    /**
     * Returns only the msg field of the error message, so callers compare plain text.
     */
    static String error() throws Exception {
        String error = Driver.luaFunc("error", 8);
        assertNotNull(error);
        return new JSONObject(error).getString("msg");
    }

    /**
     * Fills only email and password; the treaty tick box is left as it is, so callers toggle it
     * themselves.
     */
    static void register(String email, String password) {
        Driver.type("et_register_email", email);
        Driver.type("et_register_password", password);
        Driver.tap("btn_register");
    }

    @Test
    public void visitorLoginGivesLuaTheAccountAndSavesTheType() throws Exception {
        login();
        assertTrue(Driver.top() instanceof LoginMainDialog);
        Driver.tap("btn_login_main_visitor");
        JSONObject result = loginResult();
        assertFalse(result.getString("uid").isEmpty());
        assertFalse(result.getString("sid").isEmpty());
        // The login type is persisted per method; the Facebook and Google tests expect "facebook"
        // and "google" under the same key.
        assertEquals("visitor", AccountStore.readValue(Driver.activity, "loginType"));
        assertTrue(Driver.toasts().contains(Driver.string("com_veldatix_sdk_tip_login_success")));
    }

    @Test
    public void emailRegisterRefusesBadInputThenRegistersOnce() throws Exception {
        login();
        Driver.tap("btn_login_main_email");
        Driver.tap("tv_login_email_register");
        register("not-an-email", "abc123");
        // The checks run in order (email format, then password, then treaty), so each bad attempt
        // fails on exactly one rule. A three-letter password such as "abc" trips the password
        // check, while "abc123" passes it.
        assertTrue(Driver.waitToast(Driver.string("com_veldatix_sdk_tip_email_error"), 2));
        register("reg@example.com", "abc");
        assertTrue(Driver.waitToast(Driver.string("com_veldatix_sdk_tip_psd"), 2));
        // The treaty box starts ticked: with this tap cleared, the otherwise valid third attempt
        // fails only on the treaty, and the next tap ticks it again.
        Driver.tap("com_veldatix_sdk_register_email_iv_treaty");
        register("reg@example.com", "abc123");
        assertTrue(Driver.waitToast(Driver.string("com_veldatix_sdk_tip_treaty"), 2));
        Driver.tap("com_veldatix_sdk_register_email_iv_treaty");
        register("reg@example.com", "abc123");
        assertTrue(Driver.waitTop(EmailLoginDialog.class, 8));
        assertTrue(Driver.toasts().contains(Driver.string("com_veldatix_sdk_tip_reg_success")));

        // Registering the same address a second time gets the server's refusal passed to Lua, and
        // the register dialog stays open.
        Driver.tap("tv_login_email_register");
        register("reg@example.com", "abc123");
        assertEquals("this email is already registered", error());
        assertTrue(Driver.top() instanceof RegisterDialog);
    }

    @Test
    public void emailLoginRefusesAWrongPasswordAndSavesTheAccountOnSuccess() throws Exception {
        login();
        Driver.tap("btn_login_main_email");
        Driver.tap("tv_login_email_register");
        register("login@example.com", "abc123");
        assertTrue(Driver.waitTop(EmailLoginDialog.class, 8));

        // Only the password is typed: the login dialog is expected to hold the email just
        // registered.
        Driver.type("et_login_password", "wrong12");
        Driver.tap("btn_login_email_login");
        assertEquals("wrong password", error());
        assertTrue(Driver.waitTop(EmailLoginDialog.class, 2));

        Driver.type("et_login_password", "abc123");
        Driver.tap("btn_login_email_login");
        assertEquals("login@example.com", loginResult().getString("email"));
        // The password is kept on the in-memory current account, and the saved account list has
        // this email first.
        assertEquals("abc123", GameSdkCenter.getInstance().getSdkData().currentAccount.getPassword());
        assertEquals("login@example.com", AccountStore.loadAccounts(Driver.activity).get(0).getEmail());
    }

    @Test
    public void facebookSignInLogsInAndACancelReachesLua() throws Exception {
        login();
        Driver.tap("btn_login_main_facebook");
        // A non-OK result reaches the Facebook callback as a cancel, which the SDK reports to Lua
        // as an error starting with "facebook".
        Driver.result(Activity.RESULT_CANCELED, null);
        assertTrue(error().startsWith("facebook"));

        // Clears the earlier messages so the next luaFunc reads this attempt's result and not the
        // cancel.
        Driver.lua().clear();
        login();
        Driver.tap("btn_login_main_facebook");
        // The user id and token extras become the Facebook access token handed to the SDK.
        Driver.result(Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-1").putExtra(LoginManager.EXTRA_TOKEN, "token"));
        assertFalse(loginResult().getString("uid").isEmpty());
        assertEquals("facebook", AccountStore.readValue(Driver.activity, "loginType"));
    }

    @Test
    public void googleSignInNeedsPlayServicesAndReportsTheServersRefusal() throws Exception {
        login();
        Driver.tap("btn_login_main_google");
        // Without Play services the Google button fails at once, before any sign-in result.
        assertEquals("GooglePlay Service is not available", error());

        Driver.playServices(true);
        Driver.lua().clear();
        // With a wrong key the server answers the Google login with "sign error", so the failure
        // comes from the server and not from the sign-in.
        System.setProperty("stub.appKey", "another key");
        login();
        Driver.tap("btn_login_main_google");
        Driver.result(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-1"));
        assertEquals("sign error", error());

        // Restores the key within the test so the third attempt can succeed.
        System.setProperty("stub.appKey", "stubAppKey1001");
        login();
        Driver.tap("btn_login_main_google");
        Driver.result(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-1"));
        assertFalse(loginResult().getString("uid").isEmpty());
        assertEquals("google", AccountStore.readValue(Driver.activity, "loginType"));
    }

    @Test
    public void aSecondLoginCountsDownAndLogsInByItselfUnlessSwitched() throws Exception {
        login();
        Driver.tap("btn_login_main_visitor");
        String first = loginResult().getString("uid");
        Driver.lua().clear();

        // Two login calls while an account is saved: each opens the visitor tip dialog, and the
        // second replaces the first.
        login();
        login();
        assertTrue(Driver.top() instanceof VisitorTipDialog);
        // No tap is made; the tip dialog counts down and logs in the saved visitor by itself with
        // the same uid.
        assertEquals(first, new JSONObject(Driver.luaFunc("login", 12)).getString("uid"));
        Driver.waitFor(() -> !(Driver.top() instanceof LoginSuccessLoading), 5);
        Driver.sleepIdle(1);
        // Exactly one login message may arrive, so the replaced tip dialog must not also finish
        // its countdown.
        assertEquals("the replaced tip dialog logs in too", 1, Driver.lua().size());
        login();
        assertTrue(Driver.waitTop(VisitorTipDialog.class, 1));
        // Backing out of the tip dialog goes to the main dialog and must stop the countdown: after
        // waiting longer than the countdown no login reaches Lua.
        Driver.tap("iv_login_visitor_tip_back");
        assertTrue(Driver.top() instanceof LoginMainDialog);
        Driver.lua().clear();
        Driver.sleepIdle(6);
        assertTrue(Driver.top() instanceof LoginMainDialog);
        assertTrue(Driver.lua().isEmpty());
    }

    @Test
    public void theBindPromptFollowsTheServersSwitchAndSkipsGuests() throws Exception {
        // started() is run again after the switch is set, so the launch sees stub.bindEmail.
        System.setProperty("stub.bindEmail", "1");
        started();
        login();
        Driver.tap("btn_login_main_visitor");
        loginResult();
        Driver.sleepIdle(0.5);
        // A visitor login is not offered the bind prompt even with the switch on.
        assertFalse(Driver.top() instanceof BindEmailDialog);

        GameSdkCenter.getInstance().logout();
        Driver.lua().clear();
        login();
        // After logout the saved account still brings up the tip dialog; going back reaches the
        // main dialog and its Facebook button.
        Driver.tap("iv_login_visitor_tip_back");
        Driver.tap("btn_login_main_facebook");
        Driver.result(Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-bind").putExtra(LoginManager.EXTRA_TOKEN, "token"));
        loginResult();
        assertTrue(Driver.waitTop(BindEmailDialog.class, 2));
    }
}
