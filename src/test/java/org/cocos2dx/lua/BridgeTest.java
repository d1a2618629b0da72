/*
 * Robolectric tests of the bridge between the script layer and the app. Requests go in as JSON
 * through PayTest.lua or as direct LuaJavaBridge calls. Results are read back from the recorded
 * script messages, the top dialog, started intents, toasts, shadows and AppsFlyerLib.tracked. Most
 * tests start from LoginTest.started(); the permission test launches the activity itself. The
 * stub.switches property supplies server switch JSON to configKeysAndServerSwitches and is cleared
 * after each test.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.veldatix.sdk.inner.ui.ScreenInfo;
import com.veldatix.sdk.inner.ui.account.LoginMainDialog;
import com.veldatix.sdk.inner.ui.permission.PermissionRequestDialog;
import com.veldatix.sdk.inner.ui.permission.PermissionTipDialog;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.Driver;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @After
    public void resetServer() {
        System.clearProperty("stub.switches");
    }

    static String openedUrl() {
        // Consumes the next intent the activity started, which must be a VIEW intent, and returns
        // its URL, so each call checks one opened page.
        Intent intent = shadowOf(Driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void logoutAndSwitchAccount() throws Exception {
        LoginTest.started();
        // Logout before any login must report an error carrying the not-logged-in text.
        PayTest.lua("{\"func\":\"logout\"}");
        assertEquals(Driver.string("com_veldatix_sdk_tip_not_login"), LoginTest.error());

        PayTest.loggedIn();
        PayTest.lua("{\"func\":\"logout\"}");
        assertNotNull(Driver.luaFunc("logout", 2));
        assertTrue(Driver.toasts().contains(Driver.string("com_veldatix_sdk_tip_logout_success")));

        PayTest.loggedIn();
        // switchAccount on a logged-in session logs out first and then shows the main login
        // dialog.
        PayTest.lua("{\"func\":\"switchAccount\"}");
        assertNotNull(Driver.luaFunc("logout", 2));
        assertTrue(Driver.top() instanceof LoginMainDialog);
    }

    @Test
    public void showExitAsksBeforeFinishing() {
        LoginTest.started();
        PayTest.lua("{\"func\":\"showExit\"}");
        AlertDialog confirm = (AlertDialog) Driver.top();
        // Cancel must leave the activity running; a fresh showExit then confirms with OK, which
        // finishes it.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Driver.idle();
        assertFalse(Driver.activity.isFinishing());
        PayTest.lua("{\"func\":\"showExit\"}");
        ((AlertDialog) Driver.top()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Driver.idle();
        assertTrue(Driver.activity.isFinishing());
    }

    @Test
    public void pagesToolBarAndEvents() {
        LoginTest.started();
        Dialog before = Driver.top();
        PayTest.lua("{\"func\":\"showToolBar\"}");
        PayTest.lua("{\"func\":\"hideToolBar\"}");
        // The tool bar requests change nothing: the same dialog stays on top, and no message is
        // sent beyond the one already recorded.
        assertEquals(before, Driver.top());
        assertEquals(1, Driver.lua().size());

        PayTest.lua("{\"func\":\"showFacebook\",\"url\":\"https://facebook.example/game\"}");
        assertEquals("https://facebook.example/game", openedUrl());
        PayTest.lua("{\"func\":\"showTwitter\",\"url\":\"https://twitter.example/game\"}");
        assertEquals("https://twitter.example/game", openedUrl());
        PayTest.lua("{\"func\":\"showCustomerService\"}");
        // Customer service opens the CONT_URL string resource.
        assertEquals(Driver.string("CONT_URL"), openedUrl());
        LuaJavaBridge.openURL("https://example.com/news");
        assertEquals("https://example.com/news", openedUrl());

        // func and event are stripped, so the event keeps exactly two values, level and class.
        PayTest.lua("{\"func\":\"trackEvent\",\"event\":\"level_up\",\"level\":5,\"class\":\"mage\"}");
        Map.Entry<String, Map<String, Object>> event = AppsFlyerLib.tracked.get(AppsFlyerLib.tracked.size() - 1);
        assertEquals("level_up", event.getKey());
        assertEquals(5, event.getValue().get("level"));
        assertEquals("mage", event.getValue().get("class"));
        assertEquals(2, event.getValue().size());
    }

    @Test
    public void configKeysAndServerSwitches() {
        // The server switches are set before the start, so the SDK's config includes noticeUrl.
        System.setProperty("stub.switches", "{\"noticeUrl\":\"https://sdk-api.example/notice\"}");
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The shadowed device id is what the getIMEI key must return.
        shadowOf(tm).setDeviceId("356938035643809");
        LoginTest.started();
        assertEquals("android", LuaJavaBridge.getConfigString("systemName"));
        // Version values come back as strings, taken from the package info of the test build.
        assertEquals("1.0.9", LuaJavaBridge.getConfigString("versionName"));
        assertEquals("1", LuaJavaBridge.getConfigString("versionCode"));
        assertEquals("356938035643809", LuaJavaBridge.getConfigString("getIMEI"));
        for (String key : new String[]{"PACKAGE_PF", "PACKAGE_SUB_PF", "CONT_URL", "BOARD_URL"}) {
            assertEquals(Driver.string(key), LuaJavaBridge.getConfigString(key));
        }
        // deviceSize is two integers joined by a pipe, such as 1080|1920.
        assertTrue(LuaJavaBridge.getConfigString("deviceSize").matches("\\d+\\|\\d+"));
        assertEquals("https://sdk-api.example/notice", LuaJavaBridge.getConfigString("noticeUrl"));
        assertEquals("", LuaJavaBridge.getConfigString("noSuchKey"));
        // showFacebook is on and showTwitter is off, and an unknown name reads as 0.
        assertEquals(1, LuaJavaBridge.checkPlatformBool("showFacebook"));
        assertEquals(0, LuaJavaBridge.checkPlatformBool("showTwitter"));
        assertEquals(0, LuaJavaBridge.checkPlatformBool("noSuchSwitch"));
    }

    @Test
    public void toastsNetworkStateAndTheIndicator() {
        LoginTest.started();
        // Duration code 2 maps to LENGTH_SHORT and code 3 to LENGTH_LONG.
        LuaJavaBridge.showToast("short", 2);
        Driver.idle();
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        LuaJavaBridge.showToast("long", 3);
        Driver.idle();
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        ConnectivityManager cm = (ConnectivityManager) Driver.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wm = (WifiManager) Driver.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The state codes are 0 with no active network, 1 on mobile with Wi-Fi off, and 2 once
        // Wi-Fi is enabled.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, LuaJavaBridge.getNetState());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        wm.setWifiEnabled(false);
        assertEquals(1, LuaJavaBridge.getNetState());
        wm.setWifiEnabled(true);
        assertEquals(2, LuaJavaBridge.getNetState());

        // The indicator dialog becomes the top dialog, and hiding dismisses that same instance.
        LuaJavaBridge.showActivityIndicator("", "");
        Dialog indicator = Driver.top();
        assertTrue(indicator.isShowing());
        LuaJavaBridge.hideActivityIndicator();
        assertFalse(indicator.isShowing());
    }

    @Test
    public void aRefusedPhonePermissionCanBeAskedAgain() {
        Driver.launch(false);
        assertTrue(Driver.top() instanceof PermissionRequestDialog);
        // Refusing the permission leads to the tip dialog, and init must not arrive within 1.5.
        // Tapping again and granting the permission lets init arrive.
        Driver.tap("btn_permission");
        Driver.permissions(false);
        assertTrue(Driver.top() instanceof PermissionTipDialog);
        assertNull(Driver.luaFunc("init", 1.5));
        Driver.tap("btn_permission");
        Driver.permissions(true);
        assertNotNull(Driver.luaFunc("init", 10));
    }

    @Test
    public void clearCacheDeletesWhatTheCacheHolds() throws Exception {
        LoginTest.started();
        // A voice file created in the voice directory must be removed by clearCache, and the cache
        // directory must be left empty.
        File voice = new File(LuaJavaBridge.getVoicePath(Driver.activity) + "a.amr");
        assertTrue(voice.createNewFile());
        LuaJavaBridge.clearCache();
        assertFalse(voice.exists());
        assertEquals(0, Driver.activity.getCacheDir().list().length);
    }

    @Test
    public void aFinishedDownloadStartsThePackageInstaller() {
        LoginTest.started();
        // Registers download id 42 as update.apk. The completion broadcast for id 42 must then
        // start a package-install VIEW intent for that file and drop the map entry.
        ScreenInfo.downloadFileNames.put(42L, "update.apk");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 42L));
        Driver.idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("/update.apk"));
        assertFalse(ScreenInfo.downloadFileNames.containsKey(42L));
    }
}
