/*
 * Carries the login identity, the NAS address and the token pair. It is filled either by Gson from
 * the saved JSON or by the QR-authorization constructor. The session is also the value OSFile puts
 * into file URLs, so replacing it changes every thumbnail and download address built afterwards.
 */
package com.alvoza.tv.example.model;

/**
 * The signed-in user and the NAS it is bound to; saved by UserKeeper as JSON.
 */
public class UserInfo {
    private String uid;
    private String name;
    private String pwd;
    private String mac;
    private String sn;
    // NAS 地址（局域网 IP[:端口]）
    private String address;
    // access token，也用作 NAS 的 session
    private String session;
    private String refreshToken;
    // token 过期时间
    private long time;
    /**
     * Set by callers to mark the user as signed out, and saved together with the rest of the JSON.
     */
    private boolean logout;

    /**
     * Gives Gson a plain constructor to create the object before it fills the fields.
     */
    public UserInfo() {
    }

    /**
     * 扫码授权得到的用户；授权结果里没有用户名，以 uid 作名字
     */
    public UserInfo(String uid, String sn, String address, String session, String refreshToken, long time) {
        // Leaves pwd and mac null and logout false.
        this.uid = uid;
        this.name = uid;
        this.sn = sn;
        this.address = address;
        this.session = session;
        this.refreshToken = refreshToken;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSn() {
        return sn;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isLogout() {
        return logout;
    }

    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    @Override
    public String toString() {
        // Leaves out pwd, session and refreshToken and prints every other field.
        return "UserInfo{uid='" + uid + "', name='" + name + "', mac='" + mac + "', sn='" + sn
                + "', address='" + address + "', time=" + time + ", logout=" + logout + "}";
    }
}
