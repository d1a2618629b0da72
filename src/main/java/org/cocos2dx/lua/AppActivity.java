/*
 * The game activity connects the SDK to the script layer. onCreate records the app version in
 * static fields, registers one listener that turns each SDK callback into a bridge message, and
 * then initialises the SDK with the app id and key from resources. Lifecycle, activity-result and
 * permission callbacks are forwarded to the SDK or to RxPermissions. Each static request method
 * maps onto one SDK call, a dialog, a URL or an analytics event. The two query methods read the
 * SDK's sdkInfo JSON.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.veldatix.sdk.inner.base.LoginResult;
import com.veldatix.sdk.inner.base.PayResult;
import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.platform.IListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.veldatix.gssgx.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity: starts the SDK and passes each of its results to Lua as JSON {"func": ...}.
 */
public class AppActivity extends Cocos2dxActivity {
	private static String TAG = "dssg";
	public static String versionName = "";
	public static int versionCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the package lookup fails, versionName stays "" and versionCode stays 0.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The listener is registered before init, so results that init reports reach the script
		// layer. Each push takes the func name, then alternating keys and values.
		GameSdkCenter.getInstance().addListener(new IListener() {
			@Override
			public void onInit() {
				LuaJavaBridge.push("init");
			}

			@Override
			public void onLoginResult(LoginResult result) {
				LuaJavaBridge.push("login", "uid", result.getUid(), "sid", result.getSid(),
						"email", result.getEmail(), "nickname", result.getNickname());
			}

			@Override
			public void onLogout() {
				LuaJavaBridge.push("logout");
			}

			@Override
			public void onPayResult(PayResult result) {
				LuaJavaBridge.push("geiqian", "orderId", result.getOrderId(), "productId", result.getProductId(),
						"price", result.getPrice(), "currencyType", result.getCurrencyType());
			}

			@Override
			public void onResult(int code, String msg) {
				LuaJavaBridge.push("error", "code", code, "msg", msg);
			}

			@Override
			public void onSubmitExtraDataResult() {
				LuaJavaBridge.push("setUserInfo");
			}
		});
		GameSdkCenter.getInstance().init(this, getString(R.string.app_id), getString(R.string.app_key));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GameSdkCenter sdk = GameSdkCenter.getInstance();
		// The billing helper gets the first claim on the result, but only when it exists. If it
		// handles the request, the SDK's general handler is skipped.
		if (sdk.billingHelper != null && sdk.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		sdk.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		RxPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GameSdkCenter.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GameSdkCenter.getInstance().onPause();
	}

	@Override
	protected void onDestroy() {
		// The SDK is released before super.onDestroy, the reverse of onResume and onPause, which
		// call super first.
		GameSdkCenter.getInstance().onDestroy();
		super.onDestroy();
	}

	public static void loginSDK(Context context) {
		GameSdkCenter.getInstance().login();
	}

	public static void logoutSDK(Context context) {
		GameSdkCenter.getInstance().logout();
	}

	public static void payForVcoin(Context context, JSONObject obj) {
		GameSdkCenter.getInstance().pay(obj);
	}

	public static void setUserInfo(Context context, JSONObject obj) {
		GameSdkCenter.getInstance().reportRole(obj);
	}

	public static void switchAccount(Context context) {
		// Logout runs only for a logged-in session, which avoids the not-logged-in error that
		// logout otherwise reports. The main login dialog is shown either way.
		if (GameSdkCenter.getInstance().isLoggedIn()) {
			GameSdkCenter.getInstance().logout();
		}
		ControlUI.getInstance().showDialog(context, ControlUI.DIALOG_TYPE.LOGIN_MAIN, "");
	}

	public static void showExit(final Activity activity, boolean confirm) {
		// OK finishes the activity. Cancel has no listener, so it only closes the dialog.
		new AlertDialog.Builder(activity)
				.setMessage(R.string.exit_confirm)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void switchToolBar(Context context, boolean show) {
		// this SDK has no tool bar
		Log.d(TAG, "switchToolBar(" + show + "): no tool bar");
	}

	public static void showFacebook(Context context, JSONObject obj) {
		// optString yields "" when the request has no url key.
		LuaJavaBridge.openURL(obj.optString("url"));
	}

	public static void showTwitter(Context context, JSONObject obj) {
		LuaJavaBridge.openURL(obj.optString("url"));
	}

	public static void showCustomerService(Context context) {
		LuaJavaBridge.openURL(context.getString(R.string.CONT_URL));
	}

	/**
	 * Every key except func and event becomes an event value. For example,
	 * {"func":"trackEvent","event":"level_up","level":5} tracks level_up with {level=5}. A missing
	 * event key throws JSONException.
	 */
	public static void trackEvent(Context context, JSONObject obj) throws JSONException {
		Map<String, Object> values = new HashMap<>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!key.equals("func") && !key.equals("event")) {
				values.put(key, obj.get(key));
			}
		}
		AppsFlyerLib.getInstance().trackEvent(context, obj.getString("event"), values);
	}

	public static int checkPlatformBool(String func) {
		JSONObject sdkInfo = GameSdkCenter.getInstance().getSdkData().sdkInfo;
		// A missing sdkInfo or a missing key reads as 0, so an unknown switch name counts as off.
		return sdkInfo == null ? 0 : sdkInfo.optInt(func, 0);
	}

	public static String getConfigString(String key) {
		JSONObject sdkInfo = GameSdkCenter.getInstance().getSdkData().sdkInfo;
		// The same lookup for strings: absent values read as "".
		return sdkInfo == null ? "" : sdkInfo.optString(key, "");
	}
}
