// The start's driver (not a stand-in for outside code): plays the engine and the user around
// AppActivity under Robolectric, the Android host here. Start reads its commands; tests reuse it.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.veldatix.sdk.inner.platform.GameSdkCenter;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.veldatix.gssgx.R;
import stub.server.StubServer;

public class Driver {
    public static AppActivity activity;
    private static int toastsSeen, eventsSeen;

    /** Starts the stand-in server and AppActivity, as the game's launcher would, with fresh statics. */
    public static AppActivity launch(boolean phonePermission) {
        StubServer.start();
        for (Class<?> c : new Class<?>[]{GameSdkCenter.class, com.veldatix.sdk.inner.platform.ControlUI.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        Cocos2dxLuaJavaBridge.received.clear();
        toastsSeen = 0;
        AppsFlyerLib.tracked.clear();
        eventsSeen = 0;
        ShadowToast.reset();
        ShadowDialog.reset();
        if (phonePermission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        // an installed app is signed; Robolectric's package record carries no signature
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
            info.signatures = new Signature[]{new Signature("3082")};
            shadowOf(pm).installPackage(info);
            // the manifest's file provider, which Robolectric leaves unregistered
            ProviderInfo provider = new ProviderInfo();
            provider.name = "android.support.v4.content.FileProvider";
            provider.packageName = info.packageName;
            provider.authority = info.packageName + ".fileprovider";
            provider.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
            provider.grantUriPermissions = true;
            provider.metaData = new Bundle();
            provider.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
            shadowOf(pm).addOrUpdateProvider(provider);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ReflectionHelpers.setStaticField(LuaJavaBridge.class, "mContext", activity);
        idle();
        return activity;
    }

    /** Installs or removes Google Play services on the device. */
    public static void playServices(boolean installed) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        if (installed) {
            // Robolectric keeps a deleted package's name and answers "not installed" until it is forgotten
            pm.getDeletedPackages().remove(info.packageName);
            pm.installPackage(info);
        } else {
            pm.deletePackage(info.packageName);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting background threads and timers work, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            sleep(50);
            // the device's clock runs on with the real one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void sleepIdle(double seconds) {
        waitFor(() -> false, seconds);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What Lua has received through pushPlatformFunc, as JSON strings. */
    public static List<String> lua() {
        return Cocos2dxLuaJavaBridge.received;
    }

    /** Waits for a message to Lua with the given func and returns it, or null. */
    public static String luaFunc(String func, double seconds) {
        String[] found = {null};
        waitFor(() -> {
            for (String s : new ArrayList<>(lua())) {
                if (s.contains("\"func\":\"" + func + "\"")) found[0] = s;
            }
            return found[0] != null;
        }, seconds);
        return found[0];
    }

    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add((String) ReflectionHelpers.getField(shadowOf(t), "text"));
        }
        return texts;
    }

    public static boolean waitToast(String text, double seconds) {
        return waitFor(() -> toasts().contains(text), seconds);
    }

    public static String string(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    /** The SDK dialog on top: the latest shown dialog that is still showing. */
    public static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    public static boolean waitTop(Class<?> type, double seconds) {
        return waitFor(() -> type.isInstance(top()), seconds);
    }

    public static View view(String idName) {
        Dialog d = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(idName, "id", "android");
        return d == null || id == 0 ? null : d.findViewById(id);
    }

    public static void tap(String idName) {
        View v = view(idName);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on top");
        v.performClick();
        idle();
    }

    public static void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
    }

    /** Pays on the page that the pay dialog's web view shows, as its browser would: requests it. */
    public static String pay() throws Exception {
        String url = shadowOf((WebView) view("veldatix_pay_webview")).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return connection.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Answers the last permission request as the user would. */
    public static void permissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission was asked");
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = allow ? 0 : -1;
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // the system clears the activity's pending request as it delivers the answer
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Returns the result of the last activity started for result (a sign-in or a purchase). */
    public static void result(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) throw new IllegalStateException("no activity was started for a result");
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
    }

    /** The dialog on top and its texts, and the toasts, started activities and tracked events since the last call. */
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        List<String> t = toasts();
        for (; toastsSeen < t.size(); toastsSeen++) sb.append("toast: ").append(t.get(toastsSeen)).append('\n');
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            sb.append("started: ").append(started.getAction());
            if (started.getData() != null) sb.append(' ').append(started.getData());
            if (started.getType() != null) sb.append(' ').append(started.getType());
            sb.append('\n');
        }
        for (; eventsSeen < AppsFlyerLib.tracked.size(); eventsSeen++) {
            Map.Entry<String, Map<String, Object>> event = AppsFlyerLib.tracked.get(eventsSeen);
            sb.append("event: ").append(event.getKey()).append(' ').append(event.getValue()).append('\n');
        }
        if (activity.isFinishing()) sb.append("activity: finished\n");
        Dialog d = top();
        if (d != null) {
            sb.append("dialog: ").append(d.getClass().getSimpleName()).append('\n');
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String id = v.getId() > 0 ? activity.getResources().getResourceEntryName(v.getId()) : "-";
            CharSequence text = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            sb.append("  [").append(id).append("] ").append(text.length() == 0 && hint != null ? "(" + hint + ")" : text).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Saves a picture of the dialog on top (or the activity) as PNG. */
    public static void png(String file) throws Exception {
        Dialog d = top();
        View root = d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
