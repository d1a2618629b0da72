/*
 * Static helpers around one private SharedPreferences file. They store plain strings and booleans,
 * a per-install UUID, the device token, and a JSON list of email accounts whose last entry is the
 * most recent. The other helpers keep no state: MD5 request signing over concatenated parts,
 * manifest meta-data lookup, email and password format checks, package checks, APK install through
 * a FileProvider, full-screen dialog styling and reading HTML from assets. Every preference write
 * uses apply, which updates memory at once and returns before the disk write.
 */
package com.veldatix.sdk.inner.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;

import com.veldatix.sdk.inner.base.EmailAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/** Preferences, saved accounts and small device helpers. */
public class AccountStore {
    private static final String PREFS = "veldatix_sdk";

    /**
     * Every key in this class lives in the one private preferences file named by PREFS.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String sign(String service, String appid, String appKey, JSONObject data) {
        // The parts are joined with no separators before hashing; for example, service "login" and
        // appid "7" give "login7" followed by the key and the JSON text. A matching signature
        // therefore needs the same order and the same JSON text.
        return Md5Utils.md5(service + appid + appKey + data.toString());
    }

    public static String getDeviceId(Context context) {
        // ANDROID_ID can come back null, and this method turns that into "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** A per-install id, made once and kept in preferences. */
    public static String getUdid(Context context) {
        // An empty value counts as absent. The first call creates a random UUID and saves it, and
        // later calls read it back; clearing app data produces a new one.
        String udid = readValue(context, "udid");
        if (TextUtils.isEmpty(udid)) {
            udid = UUID.randomUUID().toString();
            save(context, "udid", udid);
        }
        return udid;
    }

    public static String getAccountToken(Context context) {
        // "" when no device token has been saved.
        return readValue(context, "deviceToken");
    }

    public static String readValue(Context context, String key) {
        // A missing key reads as "", never null.
        return prefs(context).getString(key, "");
    }

    /** The application's manifest meta-data for key, null when absent. */
    public static String readString(Context context, String key) {
        // An unknown package, a missing metaData bundle or a missing key all give null. Other
        // value types are returned through toString, so an integer 5 becomes "5".
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean readBoolean(Context context, String key) {
        // A missing key reads as false.
        return prefs(context).getBoolean(key, false);
    }

    public static void save(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static List<EmailAccount> loadAccounts(Context context) {
        List<EmailAccount> accounts = new ArrayList<>();
        try {
            // An absent value parses as an empty array. A parse error keeps the entries already
            // read, so corrupt data gives a partial or empty list; a missing email or password
            // reads as "".
            JSONArray array = new JSONArray(prefs(context).getString("accounts", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                EmailAccount account = new EmailAccount();
                account.setEmail(o.optString("email"));
                account.setPassword(o.optString("password"));
                accounts.add(account);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accounts;
    }

    /** Puts the account last in the list (the current one) and persists the list. */
    public static void saveAccount(Context context, List<EmailAccount> accounts, String email, String password) {
        // Removes every entry with exactly this email, compared case-sensitively, so repeated
        // saves never create duplicates.
        for (Iterator<EmailAccount> it = accounts.iterator(); it.hasNext(); ) {
            if (it.next().getEmail().equals(email)) it.remove();
        }
        EmailAccount account = new EmailAccount();
        account.setEmail(email);
        account.setPassword(password);
        // Appending makes this the last and current account; for example, list [a, b] saving a
        // becomes [b, a].
        accounts.add(account);
        // The caller's list is changed in place, and the whole list is then rewritten under
        // "accounts" as one JSON string.
        JSONArray array = new JSONArray();
        try {
            for (EmailAccount a : accounts) {
                // put removes a key whose value is null, so such an entry is stored without it and
                // reloads as "".
                array.put(new JSONObject().put("email", a.getEmail()).put("password", a.getPassword()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        save(context, "accounts", array.toString());
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the package installer for the file through the app's file provider. */
    public static void installApk(File file, Context context) {
        // The authority is the package name plus ".fileprovider", which must match a provider
        // declared in the manifest, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK allows starting it
        // from a non-activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isValidEmail(String email) {
        // Uses Android's built-in email pattern against the whole string; null is rejected.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** 6 to 20 letters or digits. */
    public static boolean isValidPassword(String password) {
        // For example, "abc123" passes, while "abc12" (five characters) and "abc_123" (underscore)
        // fail.
        return password != null && password.matches("[A-Za-z0-9]{6,20}");
    }

    public static void applyDialogStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        // A transparent background plus MATCH_PARENT in both directions and FLAG_FULLSCREEN let
        // the dialog's layout cover the whole screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** assets/<name>.html as text, "" on failure. */
    public static String readHtml(Context context, String name) {
        // try-with-resources closes the asset stream on every path, including failures.
        try (InputStream in = context.getAssets().open(name + ".html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in chunks of up to 4096 bytes until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // The bytes are decoded as UTF-8 only after all are read, so a multi-byte character
            // split across two chunks stays intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            // A missing asset or any read or decode error gives "".
            return "";
        }
    }
}
