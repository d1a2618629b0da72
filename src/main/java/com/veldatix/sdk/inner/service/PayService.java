/*
 * Sends signed payment requests to one pay endpoint and turns each JSON reply into an ApiResponse.
 * Every public method reads the shared AppConfig from the GameSdkCenter singleton and fills a JSON
 * data object with device, player and order fields. It signs that object through AccountStore.sign
 * with a service name, the appid and the appKey, posts form fields through HttpPoster, and copies
 * the reply's "state" and "data" objects into the result. On a caught failure the method returns
 * the ApiResponse with whatever fields were set before the failure. verifyGooglePay and queryPay
 * catch every Exception, while getPayState and getOrder catch only JSONException and let other
 * runtime errors reach the caller.
 */
package com.veldatix.sdk.inner.service;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.veldatix.sdk.inner.base.AppConfig;
import com.veldatix.sdk.inner.base.PayOrder;
import com.veldatix.sdk.inner.net.ApiResponse;
import com.veldatix.sdk.inner.log.LogUtil;
import com.veldatix.sdk.inner.platform.GameSdkCenter;
import com.veldatix.sdk.inner.utils.AccountStore;
import com.veldatix.sdk.inner.utils.HttpPoster;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayService {
    // 定义将要忽略的工作
    private int ignoredMessageId = 120;
    // 定义准备执行的工作
    private int pendingMessageId = 121;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 控制不执行的工作
            if (msg.what == ignoredMessageId) {
                return;
            }

            if (msg.what == pendingMessageId) {
            }
        }
    };
    /**
     * Posts a completed Google purchase to the server. The signature is computed from only the
     * service name, appid, key and data. The extension, productId, price, gameOrderId, the
     * purchase data in callbackInfo and appsFlyerId go as plain form fields that are not handed to
     * the signer.
     */
    public ApiResponse verifyGooglePay(PayOrder payOrder){
        ApiResponse r = new ApiResponse();
        try {
            AppConfig sdk = GameSdkCenter.getInstance().getSdkData();
            String key = sdk.appKey;
            String appid = sdk.appId;
            String channel = sdk.channel;
            String udid = sdk.udid;
            // If loginResult is null this line throws, the catch below handles it, and an empty
            // ApiResponse comes back without any request being sent.
            String uid = sdk.loginResult.getUid();
            String currencytype = payOrder.getCurrencyType();
            JSONObject data = new JSONObject();
            data.put("channel", channel);
            data.put("udid", udid);
            data.put("uid", uid);
            data.put("price",payOrder.getPrice());
            data.put("currencytype", currencytype);
            // data must be complete before this call, because the signature reflects data as it is
            // now and data.toString() is sent beside it. The same "sdk.pay.google" string has to
            // appear in the service field.
            String sign = AccountStore.sign("sdk.pay.google",appid,key,data);
            Map<String, String> params = new HashMap<String, String>();
            params.put("service", "sdk.pay.google");
            params.put("appid",appid);
            params.put("extension",payOrder.getExtension());
            params.put("productId",payOrder.getProductId());
            params.put("productId",payOrder.getProductId());
            params.put("price",payOrder.getPrice());
            params.put("gameOrderId",payOrder.getOrderId());
            params.put("callbackInfo",payOrder.getPurchaseData());
            params.put("appsFlyerId", sdk.appsFlyerId);
            params.put("data", data.toString());
            params.put("sign", sign);
            String result = HttpPoster.getInstance().post("https://pay.sdk-service.example/",params);
            LogUtil.e("verifyGooglePay result: "+ result);
            JSONObject json = new JSONObject(result);
            r.state = json.optJSONObject("state");
            // If the reply has no "state" object, r.state is null and the optString call throws.
            // The catch then returns r with state null and data never set.
            LogUtil.e("msg: "+ URLDecoder.decode(r.state.optString("msg")));
            r.data = json.optJSONObject("data");
            return r;
        }catch (Exception e){
            LogUtil.e("verifyGooglePay result:Exception "+ e);
            e.printStackTrace();
            return r;
        }

    }
    /**
     * Asks the server for the status of one order by orderId; only channel, udid, uid and orderId
     * are signed.
     */
    public ApiResponse queryPay(String orderId){
        ApiResponse r = new ApiResponse();
        try {
            AppConfig sdk = GameSdkCenter.getInstance().getSdkData();
            String key = sdk.appKey;
            String appid = sdk.appId;
            String channel = sdk.channel;
            String udid = sdk.udid;
            // A null sdk.loginResult throws here, before any request is sent, and the method returns an
            // empty response.
            String uid = sdk.loginResult.getUid();
            JSONObject data = new JSONObject();
            data.put("channel", channel);
            data.put("udid", udid);
            data.put("uid", uid);
            data.put("orderId",orderId);
            String sign = AccountStore.sign("sdk.pay.query",appid,key,data);
            Map<String, String> params = new HashMap<String, String>();
            params.put("service", "sdk.pay.query");
            params.put("appid",appid);
            params.put("data", data.toString());
            params.put("appsFlyerId", sdk.appsFlyerId);
            params.put("sign", sign);
            String result = HttpPoster.getInstance().post("https://pay.sdk-service.example/",params);
            LogUtil.e("queryPay result: "+ result);
            JSONObject json = new JSONObject(result);
            r.state = json.optJSONObject("state");
            LogUtil.e("msg: "+ URLDecoder.decode(r.state.optString("msg")));
            r.data = json.optJSONObject("data");
            return r;
        }catch (Exception e){
            LogUtil.e("queryPay result:Exception "+ e);
            e.printStackTrace();
            return r;
        }

    }
    /**
     * Requests payment state for a role and product, taking uid from the caller rather than from
     * the login result. sdk is read outside the try, so a null AppConfig throws to the caller
     * instead of yielding an empty response.
     */
    public ApiResponse getPayState(String uid,String amount,String serverId,String serverName,String roleId,String roleName,String roleLevel,String productId,String productName,String currencytype,String extension){
        //调用接口
        ApiResponse r = new ApiResponse();
        AppConfig sdk  = GameSdkCenter.getInstance().getSdkData();
        String channel = sdk.channel;
        String key = sdk.appKey;
        String appid = sdk.appId;
        String udid = sdk.udid;
        JSONObject data = new JSONObject();
        try {
            data.put("channel", channel);
            data.put("uid", uid);
            data.put("udid",udid);
            data.put("price", amount);
            data.put("serverId",serverId);
            data.put("serverName",serverName);
            data.put("roleId",roleId);
            data.put("roleName",roleName);
            data.put("roleLevel",roleLevel);
            data.put("productId",productId);
            data.put("productName",productName);
            data.put("currencytype",currencytype);
            String sign = AccountStore.sign("sdk.pay.getPayState",appid,key,data);
            Map<String, String> params = new HashMap<String, String>();
            params.put("service", "sdk.pay.getPayState");
            params.put("appid",appid);
            params.put("appsFlyerId", sdk.appsFlyerId);
            params.put("extension", extension);
            params.put("data", data.toString());
            params.put("sign", sign);
            String result = HttpPoster.getInstance().post("https://pay.sdk-service.example/",params);
            // The decode is only for the log line; its own try keeps an encoding failure from
            // stopping the parse of the raw result below.
            try {
                LogUtil.e("getPayState result: "+ URLDecoder.decode(result, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            JSONObject json = new JSONObject(result);
            r.state = json.optJSONObject("state");
            r.data = json.optJSONObject("data");
            return r;

        } catch (JSONException e) {
            e.printStackTrace();
            return r;
        }

    }
    /**
     * Asks the server to create an order under service "sdk.pay.getOrder". It signs the same
     * fields as getPayState plus notifyURL, and sends extension unsigned.
     */
    public ApiResponse getOrder(String uid,String amount,String serverId,String serverName,String roleId,String roleName,String roleLevel,String productId,String productName,String currencytype,String notifyURL,String extension){
        //调用接口
        ApiResponse r = new ApiResponse();
        AppConfig sdk  = GameSdkCenter.getInstance().getSdkData();
        String channel = sdk.channel;
        String key = sdk.appKey;
        String appid = sdk.appId;
        String udid = sdk.udid;
        JSONObject data = new JSONObject();
        try {
            data.put("channel", channel);
            data.put("uid", uid);
            data.put("udid",udid);
            data.put("price", amount);
            data.put("serverId",serverId);
            data.put("serverName",serverName);
            data.put("roleId",roleId);
            data.put("roleName",roleName);
            data.put("roleLevel",roleLevel);
            data.put("productId",productId);
            data.put("productName",productName);
            data.put("currencytype",currencytype);
            data.put("notifyURL",notifyURL);
            String sign = AccountStore.sign("sdk.pay.getOrder",appid,key,data);
            Map<String, String> params = new HashMap<String, String>();
            params.put("service", "sdk.pay.getOrder");
            params.put("appid",appid);
            params.put("extension", extension);
            params.put("data", data.toString());
            params.put("appsFlyerId", sdk.appsFlyerId);
            params.put("sign", sign);
            String result = HttpPoster.getInstance().post("https://pay.sdk-service.example/",params);
            LogUtil.e("getOrderId result: "+ result);
            // A reply that is not valid JSON throws JSONException here, and the catch returns r
            // with state and data unset.
            JSONObject json = new JSONObject(result);
            r.state = json.optJSONObject("state");
            r.data = json.optJSONObject("data");

            return r;
        } catch (JSONException e) {
            e.printStackTrace();
            return r;
        }
    }


}
