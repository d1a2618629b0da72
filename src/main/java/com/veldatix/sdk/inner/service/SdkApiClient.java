/*
 * Builds signed requests for one HTTPS endpoint, covering account and game-reporting services.
 * Each method reads the shared AppConfig from GameSdkCenter and puts the request fields into a
 * JSONObject. It signs the service name, appid, appKey and that JSON with AccountStore.sign, then
 * posts a form map holding the service, appid, JSON text, sign and, for most services, device ids.
 * The reply's "state" and "data" objects are copied into an ApiResponse. Every failure is caught
 * and logged, so callers must expect null fields. getSdkInfo and loginVisitor also write back into
 * the shared AppConfig, loginEnterGame answers through GameSdkCenter callbacks, and notifyInitSdk
 * re-sends itself.
 */
package com.veldatix.sdk.inner.service;

import android.app.Activity;
import android.text.TextUtils;

import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.base.DeviceInfo;
import com.veldatix.sdk.inner.base.GoogleAccount;
import com.veldatix.sdk.inner.base.RoleInfo;
import com.veldatix.sdk.inner.net.ApiResponse;
import com.veldatix.sdk.inner.log.LogUtil;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.utils.AccountStore;
import com.veldatix.sdk.inner.utils.HttpPoster;
import com.veldatix.sdk.inner.utils.Md5Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The only field is the retry counter used by notifyInitSdk, so one instance can serve every
 * request, but that counter persists for as long as the instance does.
 */
public class SdkApiClient {
	public SdkApiClient() {

	}

	/**
	 * SDK模式  Facebook登录接口
	 */
	public ApiResponse loginFacebook(String userId, String token) {
		// This object is returned whether or not the request succeeds; it gets state and data only
		// when the reply parses.
		ApiResponse apiResponse = new ApiResponse();
		// This read happens before the try block, so an exception here reaches the caller instead
		// of the catch below.
		AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
		String channel = sdkData.channel;
		String appKey = sdkData.appKey;
		String appid = sdkData.appId;
		String udid=sdkData.udid;
		JSONObject json = new JSONObject();
		try {
			json.put("channel", channel);
			json.put("udid", udid);
			json.put("userId", userId);
			json.put("token", token);
			String service = "sdk.user.facebookLogin";
			// appKey takes part in the signature but is never put in the form. Any field put into
			// json after this call is not part of what sign was computed from.
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("androidId",sdkData.androidId );
			params.put("advertisingId",sdkData.advertisingId );
			params.put("appsFlyerId", sdkData.appsFlyerId);
			// userId and token travel twice: inside the signed data JSON and again as plain form
			// fields.
			params.put("userId", userId);
			params.put("token",token);
			params.put("data", json.toString());
			params.put("sign", sign);
			// The method does not return until post returns, and the raw reply is then logged at
			// error level.
			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);

			LogUtil.e("loginFacebook result: " + result);
			// A reply that is not a JSON object throws here and lands in the catch, leaving state
			// and data unset.
			JSONObject jsonObject = new JSONObject(result);
			// optJSONObject gives null when the key is absent or holds a non-object, so callers
			// must null-check both fields.
			apiResponse.state = jsonObject.optJSONObject("state");
			apiResponse.data = jsonObject.optJSONObject("data");
		} catch (Exception e) {
			LogUtil.e("loginFacebook result:Exception "+e);
			e.printStackTrace();
		}
		return apiResponse;
	}
	/**
	 * SDK模式  根据客户端id获取邮箱验证码
	 */
	public ApiResponse getEmailCode(String email) {
		ApiResponse apiResponse = new ApiResponse();
		try {
			AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
			String appKey = sdkData.appKey;
			String appid = sdkData.appId;
			String channel = sdkData.channel;
			String udid=sdkData.udid;
			JSONObject json = new JSONObject();
			json.put("channel", channel);
			json.put("udid", udid);
			json.put("email", email);
			String service = "sdk.user.getEmailCode";
			String sign = AccountStore.sign(service,appid, appKey, json);
			// Unlike the login and register calls, this form carries no androidId or
			// advertisingId, only appsFlyerId.
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("data", json.toString());
			params.put("appsFlyerId", sdkData.appsFlyerId);
			params.put("sign", sign);
			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);
			LogUtil.e("getEmailCode result: " + result);
			JSONObject jsonObject = new JSONObject(result);
			apiResponse.state = jsonObject.optJSONObject("state");
			apiResponse.data = jsonObject.optJSONObject("data");
		} catch (Exception e) {
			LogUtil.e("getEmailCode result:Exception "+e);
			e.printStackTrace();
		}
		return apiResponse;
	}

	/**
	 *  邮箱注册接口
	 */
	public ApiResponse registerEmail(String email, String password) {
		ApiResponse apiResponse = new ApiResponse();
		try {
			AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
			String appKey = sdkData.appKey;
			String appid = sdkData.appId;
			String udid=sdkData.udid;
			String channel = sdkData.channel;
			JSONObject json = new JSONObject();
			json.put("channel", channel);
			json.put("udid", udid);
			json.put("email", email);
			// Only Md5Utils.md5 of the password is sent. loginEmail, bindEmail, retrievePassword
			// and modifyPassword hash the same way, so a change to hashing must be made in all of
			// them together.
			json.put("password", Md5Utils.md5(password));

			String service = "sdk.user.reg";
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("androidId",sdkData.androidId );
			params.put("advertisingId",sdkData.advertisingId );
			params.put("appsFlyerId", sdkData.appsFlyerId);
			params.put("data", json.toString());
			params.put("sign", sign);
			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);
			LogUtil.e("registerEmail result: " + result);
			JSONObject jsonObject = new JSONObject(result);
			apiResponse.state = jsonObject.optJSONObject("state");
			apiResponse.data = jsonObject.optJSONObject("data");
		} catch (Exception e) {
			LogUtil.e("registerEmail result:Exception "+e);
			e.printStackTrace();
		}
		return apiResponse;
	}
	/**
	 * SDK模式  邮箱登录接口
	 */
	public ApiResponse loginEmail(String email, String password) {
		// Logged before any work, so it appears even when the request later fails.
		LogUtil.e("loginEmail.............");
		ApiResponse apiResponse = new ApiResponse();
		try {
			AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
			String appKey = sdkData.appKey;
			String appid = sdkData.appId;
			String udid=sdkData.udid;
			String channel = sdkData.channel;
			JSONObject json = new JSONObject();
			json.put("channel", channel);
			json.put("udid", udid);
			json.put("email", email);
			json.put("password", Md5Utils.md5(password));

			String service = "sdk.user.login";
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("androidId",sdkData.androidId );
			params.put("advertisingId",sdkData.advertisingId );
			params.put("appsFlyerId", sdkData.appsFlyerId);
			params.put("data", json.toString());
			params.put("sign", sign);

			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);
			LogUtil.e("loginEmail result: " + result);
			JSONObject jsonObject = new JSONObject(result);
			apiResponse.state = jsonObject.optJSONObject("state");
			apiResponse.data = jsonObject.optJSONObject("data");
		} catch (Exception e) {
			LogUtil.e("loginEmail result:Exception "+e);
			e.printStackTrace();
		}
		return apiResponse;
	}

	/**
	 *  邮箱绑定
	 */
	public ApiResponse bindEmail(String email, String password) {
		LogUtil.e("bindEmail.............");
		ApiResponse apiResponse = new ApiResponse();
		try {
			AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
			String appKey = sdkData.appKey;
			String appid = sdkData.appId;
			String udid=sdkData.udid;
			String channel = sdkData.channel;
			// This requires a completed login. If loginResult is null, getUid throws inside the
			// try, the catch logs it, and no request is sent.
			String uid= sdkData.loginResult.getUid();
			JSONObject json = new JSONObject();
			json.put("channel", channel);
			json.put("udid", udid);
			// uid is the only field that ties the email to the current account; all other fields
			// match loginEmail.
			json.put("uid", uid);
			json.put("email", email);
			json.put("password", Md5Utils.md5(password));

			String service = "sdk.user.bindEmail";
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("androidId",sdkData.androidId );
			params.put("advertisingId",sdkData.advertisingId );
			params.put("appsFlyerId", sdkData.appsFlyerId);
			params.put("data", json.toString());
			params.put("sign", sign);

			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);
			LogUtil.e("bindEmail result: " + result);
			JSONObject jsonObject = new JSONObject(result);
			apiResponse.state = jsonObject.optJSONObject("state");
			apiResponse.data = jsonObject.optJSONObject("data");
		} catch (Exception e) {
			LogUtil.e("bindEmail result:Exception "+e);
			e.printStackTrace();
		}
		return apiResponse;
	}

	public ApiResponse retrievePassword(String email, String password, String emailCode) {
		ApiResponse apiResponse = new ApiResponse();
		try {
			AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
			String channel = sdkData.channel;
			String appKey = sdkData.appKey;
			String appid = sdkData.appId;
			String udid=sdkData.udid;
			JSONObject json = new JSONObject();
			json.put("channel", channel);
			json.put("udid", udid);
			json.put("email", email);
			// The mailed code stands in for the old password that modifyPassword sends; the new
			// password goes as the hashed passwordNew.
			json.put("code", emailCode);
			json.put("passwordNew", Md5Utils.md5(password));

			String service = "sdk.user.lookForPwd";
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("data", json.toString());
			params.put("appsFlyerId", sdkData.appsFlyerId);
			params.put("sign", sign);
			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);
			LogUtil.e("retrievePassword result: " + result);
			JSONObject jsonObject = new JSONObject(result);
			apiResponse.state = jsonObject.optJSONObject("state");

			apiResponse.data = jsonObject.optJSONObject("data");
		} catch (Exception e) {
			LogUtil.e("retrievePassword result:Exception "+e);
			e.printStackTrace();
		}
		return apiResponse;
	}

	/**
	 * SDK模式  邮箱验证接口
	 */
	public ApiResponse checkEmailCode(String email, String code) {
		ApiResponse apiResponse = new ApiResponse();
		try {
			AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
			String appKey = sdkData.appKey;
			String appid = sdkData.appId;
			String channel = sdkData.channel;
			String udid=sdkData.udid;
			JSONObject json = new JSONObject();
			json.put("channel", channel);
			json.put("udid", udid);
			json.put("email", email);
			// This only sends email and code for checking. The result is read from state by the
			// caller; nothing in the shared config changes.
			json.put("code", code);
			String service = "sdk.user.checkEmail";
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("data", json.toString());
			params.put("appsFlyerId", sdkData.appsFlyerId);
			params.put("sign", sign);
			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);
			LogUtil.e("checkEmailCode result: " + result);
			JSONObject jsonObject = new JSONObject(result);
			apiResponse.state = jsonObject.optJSONObject("state");
			apiResponse.data = jsonObject.optJSONObject("data");
		} catch (Exception e) {
			LogUtil.e("checkEmailCode result:Exception "+e);
			e.printStackTrace();
		}
		return apiResponse;
	}

	/**
	 * SDK模式  修改密码
	 */
	public ApiResponse modifyPassword(String email, String oldPassword, String newPassword) {
		ApiResponse apiResponse = new ApiResponse();
		try {
			AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
			String appKey = sdkData.appKey;
			String appid = sdkData.appId;
			String channel = sdkData.channel;
			String udid=sdkData.udid;
			JSONObject json = new JSONObject();
			json.put("channel", channel);
			json.put("udid", udid);
			json.put("email", email);
			// Both passwords are hashed, so the server compares hashes, never the typed text.
			json.put("passwordOld", Md5Utils.md5(oldPassword));
			json.put("passwordNew", Md5Utils.md5(newPassword));

			String service = "sdk.user.updatePwd";
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("data", json.toString());
			params.put("appsFlyerId", sdkData.appsFlyerId);
			params.put("sign", sign);

			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);

			JSONObject jsonObject = new JSONObject(result);

			apiResponse.state = jsonObject.optJSONObject("state");
			apiResponse.data = jsonObject.optJSONObject("data");
			// The log comes after parsing, so a reply that fails to parse is never logged raw,
			// only through the exception message.
			LogUtil.e("modifyPassword result: " + result);
		} catch (Exception e) {
			LogUtil.e("modifyPassword result:Exception "+e);
			e.printStackTrace();
		}
		return apiResponse;
	}

	/**
	 * SDK模式  游客登录接口
	 */
	public ApiResponse loginVisitor() {
		ApiResponse apiResponse = new ApiResponse();
		try {
			AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
			String appKey = sdkData.appKey;
			String appid = sdkData.appId;
			String channel = sdkData.channel;
			// The udid is filled in lazily and stored back into the shared AppConfig, so later
			// calls reuse it. The other methods send udid as they find it, even empty, because
			// only this method fills it in.
			if(TextUtils.isEmpty(sdkData.udid)){
				// The Context comes from GameSdkCenter; getUdid receives whatever context
				// GameSdkCenter holds at this point.
				sdkData.udid = AccountStore.getUdid(GameSdkCenter.getInstance().getContext());
			}
			String udid=sdkData.udid;
			LogUtil.e("udid: " + udid);
			JSONObject json = new JSONObject();
			json.put("channel", channel);
			json.put("udid", udid);

			String service = "sdk.user.loginVisitor";
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("androidId",sdkData.androidId );
			params.put("advertisingId",sdkData.advertisingId );
			params.put("appsFlyerId", sdkData.appsFlyerId);
			params.put("data", json.toString());
			params.put("sign", sign);

			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);
			LogUtil.e("loginVisitor result: " + result);
			JSONObject jsonObject = new JSONObject(result);
			apiResponse.state = jsonObject.optJSONObject("state");
			apiResponse.data = jsonObject.optJSONObject("data");
		} catch (Exception e) {
			LogUtil.e("loginVisitor result:Exception "+e);
			e.printStackTrace();
		}
		return apiResponse;
	}

	/**
	 * SDK模式 GOOGLE登录接口
	 */
	public ApiResponse loginGoogle(final GoogleAccount googleAccount) {
		ApiResponse apiResponse = new ApiResponse();
		// The config is read outside the try, so a missing AppConfig throws to the caller here.
		AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
		String channel = sdkData.channel;
		String appKey = sdkData.appKey;
		String appid = sdkData.appId;
		String udid=sdkData.udid;
		try {
			JSONObject json = new JSONObject();
			json.put("channel", channel);
			json.put("udid", udid);
			// Only the Google account id is inside the signed data.
			json.put("id", googleAccount.getId());
			String service = "sdk.user.googleLogin";
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("androidId",sdkData.androidId );
			params.put("advertisingId",sdkData.advertisingId );
			params.put("appsFlyerId", sdkData.appsFlyerId);
			params.put("data", json.toString());
			// googleInfo is googleAccount.toString() and is sent outside the signed JSON, so
			// whatever toString produces reaches the server unsigned.
			params.put("googleInfo", googleAccount.toString());
			params.put("sign", sign);
			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);
			JSONObject jsonObject = new JSONObject(result);
			// This logs the parsed object rather than the raw string, so a reply that fails to
			// parse is not logged here at all.
			LogUtil.e("loginGoogle result: " + jsonObject.toString());
			apiResponse.state = jsonObject.optJSONObject("state");
			apiResponse.data = jsonObject.optJSONObject("data");
		} catch (Exception e) {
			LogUtil.e("loginGoogle result:Exception "+e);
			e.printStackTrace();
		}
		return apiResponse;
	}

	public ApiResponse getSdkInfo() {
		ApiResponse apiResponse = new ApiResponse();
		AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
		String channel = sdkData.channel;
		String udid=sdkData.udid;
		String appKey = sdkData.appKey;
		String appid = sdkData.appId;
		JSONObject json = new JSONObject();
		try {
			json.put("channel", channel);
			json.put("udid", udid);
			// No device ids are sent for this service; only channel and udid go in the signed
			// data.
			String service = "sdk.game.switchState";
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("data", json.toString());
			params.put("sign", sign);
			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);
			LogUtil.e("getSdkInfo result: " + result);
			JSONObject jsonObject = new JSONObject(result);
			apiResponse.state = jsonObject.optJSONObject("state");
			// If the reply has no state object, state is null and optInt throws a
			// NullPointerException. The catch below only prints the stack, with no LogUtil entry.
			if(apiResponse.state.optInt("code",0) == 1){
				// Only when code is 1 is the reply's data stored in sdkData.sdkInfo. The returned
				// ApiResponse's data field is never set by this method.
				sdkData.sdkInfo = jsonObject.optJSONObject("data");
				// For example, data {"bindEmail":1} gives needBindEmail true; 0, a missing key or
				// a non-number gives false. If data itself is missing, sdkInfo is null, optInt
				// throws, and needBindEmail keeps its old value.
				sdkData.needBindEmail = sdkData.sdkInfo.optInt("bindEmail", 0) == 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apiResponse;
	}
	/**
	 * Reports the chosen role and server. The outcome reaches the game mainly through
	 * GameSdkCenter callbacks rather than the returned object.
	 */
	public ApiResponse loginEnterGame(final RoleInfo roleInfo) {
		ApiResponse apiResponse = new ApiResponse();
		try {
			AppConfig appConfig = GameSdkCenter.getInstance().getSdkData();
			String appKey = appConfig.appKey;
			String appid = appConfig.appId;
			// uid is taken from roleInfo, not from the login result, so the caller must fill it
			// in.
			String uid=roleInfo.getUid();
			String rolename=roleInfo.getRoleName();
			String rolelevel=roleInfo.getRoleLevel();
			String roleID =roleInfo.getRoleId();
			String serverID = roleInfo.getServerId();
			String serverName = roleInfo.getServerName();
			String payLevel =roleInfo.getPayLevel();
			String channel = appConfig.channel;
			String udid = appConfig.udid;
			String extendInfo = roleInfo.getExtendInfo();
			JSONObject json = new JSONObject();
			json.put("uid", uid);
			json.put("roleName", rolename);
			json.put("roleID", roleID);
			json.put("roleLevel", rolelevel);
			json.put("serverID", serverID);
			json.put("serverName", serverName);
			json.put("payLevel", payLevel);
			json.put("channel", channel);
			json.put("udid", udid);
			// The server field name is "extends"; the value is passed through from getExtendInfo
			// unchanged.
			json.put("extends", extendInfo);
			String service = "sdk.game.enterGame";
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("androidId",appConfig.androidId );
			params.put("advertisingId",appConfig.advertisingId );
			params.put("appsFlyerId", appConfig.appsFlyerId);
			params.put("data", json.toString());
			params.put("sign", sign);
			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);

			LogUtil.e("enterGame result: " + result);
			JSONObject jsonObject = new JSONObject(result);
			apiResponse.state = jsonObject
						.optJSONObject("state");
			int state = 0;
			// apiResponse can never be null here; the check that matters is state. A missing state
			// leaves the code at 0 and counts as failure.
			if (apiResponse != null && apiResponse.state != null) {
				state = apiResponse.state.optInt("code", 0);
			}
			// Both callbacks are posted to the UI thread through runOnUiThread. getContext must
			// return an Activity, or the cast throws ClassCastException, the catch logs it, and
			// neither callback fires.
			if (state == 1) {
				// 提交成功  1
				((Activity) GameSdkCenter.getInstance().getContext()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						GameSdkCenter.getInstance().onSubmitExtraData();
					}
				});
			} else {
				//  提交失败
				((Activity) GameSdkCenter.getInstance().getContext()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Any code other than 1, including a missing or unparsable state, is
						// reported as error -500. An exception before this point reports nothing.
						GameSdkCenter.getInstance().notifyError(-500, "submitExtraData failed");
					}
				});
			}
		} catch (Exception e) {
			LogUtil.e("enterGame result:Exception "+e);
			e.printStackTrace();
		}
		return apiResponse;
	}
	/** Re-reports made after a refused init report; at most three follow the first. */
	private int initRetries = 0;

	/**
	 * Sends device and channel details to sdk.game.initsdk and returns nothing; the reply is used
	 * only to decide whether to send again.
	 */
	public void notifyInitSdk() {
		AppConfig sdkData = GameSdkCenter.getInstance().getSdkData();
		String appKey = sdkData.appKey;
		String appid = sdkData.appId;
		String channel = sdkData.channel;
		String udid=sdkData.udid;
		try {
			JSONObject json = new JSONObject();
			DeviceInfo deviceInfo = DeviceInfo.getInstance();
			String decryptChannel = deviceInfo.getDecryptChannel();
			String unDecryptChannel = deviceInfo.getUnDecryptChannel();
			String androidVersion = deviceInfo.getAndroidVersion();
			String manufacturer = deviceInfo.getManufacturer();
			String phoneModel = deviceInfo.getPhoneModel();
			String oldChannel = deviceInfo.getOldChannel();
			// A null decryptChannel becomes "" so the key is always present. The other device
			// fields are put as returned, and org.json drops a key whose value is null, so a null
			// there removes that field from the request.
			json.put("decryptChannel", decryptChannel == null ? "" : decryptChannel);
			json.put("unDecryptChannel", unDecryptChannel);
			json.put("androidVersion", androidVersion);
			json.put("manufacturer", manufacturer);
			json.put("phoneModel", phoneModel);
			json.put("oldChannel", oldChannel);
			json.put("channel", channel);
			json.put("udid", udid);

			String service = "sdk.game.initsdk";
			String sign = AccountStore.sign(service,appid, appKey, json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", service);
			params.put("appid", appid);//游戏APPID
			params.put("androidId",sdkData.androidId );
			params.put("advertisingId",sdkData.advertisingId );
			params.put("appsFlyerId", sdkData.appsFlyerId);
			params.put("data", json.toString());
			params.put("sign", sign);
			String result = HttpPoster.getInstance().post(
					"https://sdk-api.example/", params);
			JSONObject jsonObject = new JSONObject(result);
			ApiResponse apiResponse = new ApiResponse();
			apiResponse.state = jsonObject.optJSONObject("state");
			int state = 0;
			if(apiResponse != null && apiResponse.state != null){
				state = apiResponse.state.optInt("code",0);
			}
			// 上报未成功时重新上报，最多三次
			if(state == 0 && initRetries++ < 3){
				// The re-send is recursive and immediate, with no delay between attempts.
				notifyInitSdk();
			}
			// Because this line follows the recursive call, the retries' results are logged before
			// the first one.
			LogUtil.e("notifyInitSDK result: " + result);
		} catch (Exception e) {
			LogUtil.e("notifyInitSDK result:Exception "+e);
			e.printStackTrace();
		}
	}


}
