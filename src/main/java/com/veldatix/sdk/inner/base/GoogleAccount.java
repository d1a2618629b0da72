/*
 * Holds, in final fields, the profile fields of a Google account, including tokens, granted scopes
 * and photo URI. ControlUI passes an instance to the Google login loading. getId exposes the id
 * alone, and toString serializes every field into one JSON object string.
 */
package com.veldatix.sdk.inner.base;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class GoogleAccount {
    private final String displayName, familyName, givenName, email, id, idToken, serverAuthCode;
    private final Set<Scope> grantedScopes;
    private final Uri photoUrl;

    public GoogleAccount(String displayName, String familyName, String givenName, String email, String id,
                         String idToken, String serverAuthCode, Set<Scope> grantedScopes, Uri photoUrl) {
        this.displayName = displayName;
        this.familyName = familyName;
        this.givenName = givenName;
        this.email = email;
        this.id = id;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = grantedScopes;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    /** The fields as a JSON object; sent to the server as googleInfo. */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            JSONArray scopes = new JSONArray();
            // A null scope set becomes an empty array, so the grantedScopes key is still written.
            if (grantedScopes != null) {
                // Each Scope is written through String.valueOf, so the entry is whatever
                // Scope.toString returns.
                for (Scope scope : grantedScopes) scopes.put(String.valueOf(scope));
            }
            // JSONObject.put removes the key when the value is null, so a null name, email, id or
            // token is left out of the output.
            json.put("displayName", displayName);
            json.put("familyName", familyName);
            json.put("givenName", givenName);
            json.put("email", email);
            json.put("id", id);
            json.put("idToken", idToken);
            json.put("serverAuthCode", serverAuthCode);
            json.put("grantedScopes", scopes);
            // photoUrl is always present, because an absent Uri is written as "" and the key is
            // never dropped.
            json.put("photoUrl", photoUrl == null ? "" : photoUrl.toString());
        } catch (JSONException e) {
            // On failure the object is still returned with whatever keys were put before the
            // exception.
            e.printStackTrace();
        }
        return json.toString();
    }
}
