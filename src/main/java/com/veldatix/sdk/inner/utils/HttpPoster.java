/*
 * Sends a form-encoded POST on a fresh thread and blocks the caller until that thread hands back
 * the response body as one string. The Callable builds the body, writes it, and reads the reply
 * only on HTTP 200. Any exception inside it is turned into a JSON error string instead of being
 * thrown. The caller therefore gets the body, an empty string for a non-200 reply, that error
 * JSON, or null if waiting for the thread itself fails.
 */
package com.veldatix.sdk.inner.utils;

import com.veldatix.sdk.inner.log.LogUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

public class HttpPoster {

    /**
     * Single shared instance returned by getInstance.
     */
    public static HttpPoster instance = new HttpPoster();

    public static HttpPoster getInstance() {
        return instance;
    }

    public String post(final String url, final Map<String, String> params) {

        // Lives outside the Callable so call() can fill it and return it after the connection is
        // closed in finally.
        final StringBuilder response = new StringBuilder();
        FutureTask<String> futureTask = new FutureTask<String>(new Callable<String>(){

            @Override
            public String call() throws Exception {
                BufferedReader reader = null;
                HttpURLConnection connection = null;
                try {
                    URL httpUrl = new URL(url);
                    connection = (HttpURLConnection) httpUrl.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(20000);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                    StringBuilder sb = new StringBuilder();
                    for(String key:params.keySet()){
                        sb.append(key + "=" + URLEncoder.encode(params.get(key),"UTF-8") + "&");
                    }
                    // Drops the trailing '&', so {a=1, b=2} becomes "a=1&b=2"; an empty map leaves
                    // sb empty, substring(0, -1) throws, and the catch returns the error JSON.
                    String paramsStr = sb.substring(0,sb.length() - 1);
                    LogUtil.e("request params:" + paramsStr);
                    os.writeBytes(paramsStr);
                    os.flush();
                    os.close();

                    // Only 200 is read; any other status leaves response empty, so call() returns
                    // "".
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("Exception:" + e);
                    // Error shape is {"state":{"code":-1,"msg":"…"}}, so callers can parse failure
                    // like a server reply.
                    JSONObject httpMsg = new JSONObject();
                    JSONObject state = new JSONObject();
                    state.put("code",-1);
                    state.put("msg","連接服務器失敗:" + e);
                    httpMsg.put("state",state);
                    return httpMsg.toString();
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return response.toString();
            }
        });
        // get() below blocks this thread until the worker finishes, so post gives no asynchrony to
        // its caller.
        new Thread(futureTask).start();
        try {
            return futureTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
