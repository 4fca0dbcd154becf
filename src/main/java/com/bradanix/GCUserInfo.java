/*
 * Plain holder of the signed-in user's session id, numeric uid, name and guest flag.
 */
package com.bradanix;

/**
 * The signed-in passport user.
 */
public class GCUserInfo {
    public String sid;
    public int uid;
    public String uname;
    public boolean isGuest;
}
