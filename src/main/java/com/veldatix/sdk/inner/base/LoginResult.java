/*
 * Mutable record of one login: uid, email, nickname, sid and profile. Each field defaults to "",
 * so unset fields read as empty strings. toString prints all five in a fixed key=value form.
 */
package com.veldatix.sdk.inner.base;

public class LoginResult {
    private String uid = "", email = "", nickname = "", sid = "", profile = "";

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    @Override
    public String toString() {
        return "LoginResult{uid=" + uid + ", email=" + email + ", nickname=" + nickname + ", sid=" + sid
                + ", profile=" + profile + "}";
    }
}
