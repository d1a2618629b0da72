package com.veldatix.sdk.inner.net;

import org.json.JSONObject;

/** A server reply: {"state":{"code":..,"msg":..},"data":{..}}. */
public class ApiResponse {
    /**
     * Either field can be null. Callers check state before reading its code.
     */
    public JSONObject state, data;
}
