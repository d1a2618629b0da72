/*
 * Covers the SDK's "geiqian" pay request and role reports, sent through the Lua bridge after a
 * visitor login from LoginTest's helpers. Without stub.payState the order goes to the web pay
 * dialog; with it set to "1" the Google Play purchase path is taken. resetServer clears that
 * property after each test. Results are read back as the Lua messages for geiqian or error, plus
 * the roles StubServer recorded.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.veldatix.sdk.inner.ui.pay.PayWebDialog;
import com.veldatix.sdk.inner.util.BillingHelper;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stub.Driver;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * One valid order. Tests derive bad orders from it; replace("gems", "") empties only
     * productId, because the case-sensitive match leaves productName "Gems".
     */
    static final String ORDER = "{\"func\":\"geiqian\",\"serverId\":\"s1\",\"roleId\":\"r1\",\"price\":\"1.99\","
            + "\"productId\":\"gems\",\"productName\":\"Gems\",\"currencyType\":\"USD\"}";

    @After
    public void resetServer() {
        System.clearProperty("stub.payState");
    }

    /**
     * Relaunches, then logs in as visitor. The enter button of the tip dialog is used when an
     * earlier login in the same test left a saved account, and the main dialog's visitor button
     * otherwise. Lua messages are cleared so later reads see only the pay steps. Returns the uid.
     */
    static String loggedIn() throws Exception {
        LoginTest.started();
        LoginTest.login();
        Driver.tap(Driver.view("btn_login_visitor_tip_enter") != null ? "btn_login_visitor_tip_enter" : "btn_login_main_visitor");
        String uid = LoginTest.loginResult().getString("uid");
        Driver.lua().clear();
        return uid;
    }

    static void lua(String json) {
        LuaJavaBridge.callPlatformFunc(json);
        Driver.idle();
    }

    @Test
    public void webPayGivesLuaTheResultOnlyOnceTheOrderIsPaid() throws Exception {
        loggedIn();
        lua(ORDER);
        assertTrue(Driver.waitTop(PayWebDialog.class, 8));
        // Closing the web dialog before paying makes the SDK query the order, which reports "not
        // paid" and sends no geiqian result.
        Driver.tap("veldatix_pay_webview_close");
        // the order query waits off the UI thread, which goes on at once
        assertNull(Driver.luaFunc("error", 0));
        assertEquals("not paid", LoginTest.error());
        assertNull(Driver.luaFunc("geiqian", 0));

        loggedIn();
        lua(ORDER);
        assertTrue(Driver.waitTop(PayWebDialog.class, 8));
        // Marks the open order paid on the server; a reply starting with 200 means it was
        // accepted, so the close that follows finds it paid.
        assertTrue(Driver.pay().startsWith("200"));
        Driver.tap("veldatix_pay_webview_close");
        JSONObject result = new JSONObject(Driver.luaFunc("geiqian", 8));
        assertEquals("gems", result.getString("productId"));
        assertTrue(Driver.waitToast(Driver.string("com_veldatix_sdk_tip_pay_success"), 2));
    }

    @Test
    public void googlePayIsVerifiedByTheServerAndConsumed() throws Exception {
        System.setProperty("stub.payState", "1");
        // Set before each loggedIn, because the last case of payIsRefused shows that a relaunch
        // without this call reports no Play services.
        Driver.playServices(true);
        loggedIn();
        lua(ORDER);
        Driver.result(Activity.RESULT_OK, new Intent());
        assertEquals("purchase not verified", LoginTest.error());

        Driver.playServices(true);
        loggedIn();
        // Without this call the first purchase is rejected by the server check as "purchase not
        // verified"; with it the purchase goes through.
        BillingHelper.allowNextPurchase();
        lua(ORDER);
        Driver.result(Activity.RESULT_OK, new Intent());
        assertEquals("gems", new JSONObject(Driver.luaFunc("geiqian", 8)).getString("productId"));
        // BillingHelper's owned map is empty afterwards, which shows the verified purchase was
        // consumed.
        Map<?, ?> owned = ReflectionHelpers.getStaticField(BillingHelper.class, "owned");
        assertTrue(owned.isEmpty());
    }

    @Test
    public void payIsRefusedBeforeLoginWithoutAProductTooOftenAndWithoutPlayServices() throws Exception {
        LoginTest.started();
        lua(ORDER);
        assertEquals(Driver.string("com_veldatix_sdk_tip_not_login"), LoginTest.error());

        loggedIn();
        lua(ORDER.replace("gems", ""));
        assertEquals("productId" + Driver.string("com_veldatix_sdk_tip_not_null"), LoginTest.error());
        Driver.lua().clear();
        // A valid order sent right after the refused one is turned away as too frequent, so the
        // rate limit counts refused requests too.
        lua(ORDER);
        assertEquals(Driver.string("com_veldatix_sdk_tip_operate_often"), LoginTest.error());

        System.setProperty("stub.payState", "1");
        loggedIn();
        lua(ORDER);
        assertEquals("google play services is not available in your device", LoginTest.error());
    }

    @Test
    public void roleReportsReachTheServerAndOnlyTypeFiveBeforeLogin() throws Exception {
        LoginTest.started();
        // Role reports need a login, except type 5, which reaches the server with an empty uid.
        lua("{\"func\":\"setUserInfo\",\"type\":\"2\",\"roleId\":\"early\"}");
        assertEquals(Driver.string("com_veldatix_sdk_tip_not_login"), LoginTest.error());
        lua("{\"func\":\"setUserInfo\",\"type\":\"5\",\"roleId\":\"lobby\"}");
        assertNotNull(Driver.luaFunc("setUserInfo", 8));
        assertEquals("", StubServer.roles.get(StubServer.roles.size() - 1).getString("uid"));

        String uid = loggedIn();
        // After login the report carries the logged-in uid and the role fields to the server.
        lua("{\"func\":\"setUserInfo\",\"type\":\"2\",\"serverId\":\"s1\",\"roleId\":\"r9\",\"roleName\":\"Hero\",\"roleLevel\":\"7\"}");
        assertNotNull(Driver.luaFunc("setUserInfo", 8));
        JSONObject role = StubServer.roles.get(StubServer.roles.size() - 1);
        assertEquals(uid, role.getString("uid"));
        assertEquals("Hero", role.getString("roleName"));
    }
}
