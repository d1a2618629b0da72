// Stand-in for Google Sign-In: a signed-in Google account.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String id, email, displayName, givenName, familyName, idToken;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String id, String email, String displayName, String givenName, String familyName,
                        String idToken, Set<Scope> grantedScopes) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.idToken = idToken;
        this.grantedScopes = new HashSet<>(grantedScopes);
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getIdToken() {
        return idToken;
    }

    // no server auth code is requested
    public String getServerAuthCode() {
        return null;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }

    // the sign-in result carries no photo
    public Uri getPhotoUrl() {
        // Always null, even with the profile scope; Google Sign-In gives the photo URL when the
        // user has one.
        return null;
    }
}
