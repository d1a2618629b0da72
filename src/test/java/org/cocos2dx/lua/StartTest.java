/*
 * Checks that the SDK finishes starting, and tells Lua init, both when the phone permission has to
 * be granted through its prompt and when the server refuses the init report.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.ui.permission.PermissionRequestDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Driver;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsAfterThePhonePermissionIsAllowedAndTellsLuaInit() {
        // With false, launch shows the permission prompt. Init only arrives after the button is
        // tapped and the permission is granted.
        Driver.launch(false);
        assertTrue(Driver.waitTop(PermissionRequestDialog.class, 2));
        Driver.tap("btn_permission");
        Driver.permissions(true);
        assertNotNull(Driver.luaFunc("init", 10));
        assertTrue(GameSdkCenter.getInstance().isInitialized());
    }

    @Test
    public void startsWhenTheServerRefusesTheInitReport() {
        // a wrong key makes the server answer every request, the init report too, with code 0
        System.setProperty("stub.appKey", "another key");
        try {
            Driver.launch(true);
            assertNotNull(Driver.luaFunc("init", 10));
        } finally {
            // Restored in finally so a failing assertion cannot leave the wrong key for later
            // tests.
            System.setProperty("stub.appKey", "stubAppKey1001");
        }
    }
}
