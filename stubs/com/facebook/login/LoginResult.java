/*
 * Holds one login's token with the permissions it granted and denied.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/** STAND-IN for the Facebook SDK's result of a login. */
public class LoginResult {
    private final AccessToken mAccessToken;
    private final Set<String> mRecentlyGrantedPermissions;
    private final Set<String> mRecentlyDeniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGranted, Set<String> recentlyDenied) {
        mAccessToken = accessToken;
        mRecentlyGrantedPermissions = recentlyGranted;
        mRecentlyDeniedPermissions = recentlyDenied;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return mRecentlyGrantedPermissions;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return mRecentlyDeniedPermissions;
    }
}
