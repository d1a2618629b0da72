/*
 * Holds the SDK's shared session state as public mutable fields: identifiers, login and binding
 * flags, the last login result, the current email account and the saved accounts list. Dialogs and
 * helpers read and write these fields directly.
 */
package com.veldatix.sdk.inner.base;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppConfig {
    // Strings are never null: HttpPoster cannot encode null.
    public String appId = "", appKey = "", channel = "", udid = "", androidId = "", advertisingId = "",
            appsFlyerId = "", deviceToken = "", retrieveEmail = "", pendingEmail = "", pendingPassword = "";
    public boolean emailBound, facebookLogin, googleLogin, bindingFacebook, bindPrompted, needBindEmail,
            guest, firstLaunch, limitAdTracking;
    public LoginResult loginResult;
    public EmailAccount currentAccount = new EmailAccount();
    public List<EmailAccount> accounts = new ArrayList<>();
    public JSONObject sdkInfo;
    public Object extraInfo, pendingCallback;
}
