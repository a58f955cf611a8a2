/*
 * Handles only the Login request code: a cancel calls onCancel, an answer without user_id calls
 * onError, and otherwise the current token and profile are set and onSuccess gets the granted and
 * denied permissions.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the Facebook SDK's CallbackManager. It turns the answer of the login screen
 * (extras "user_id", "name" and "permissions", the permissions granted) into the current access
 * token and profile and calls the registered login callback.
 */
public class CallbackManagerImpl implements CallbackManager {
    /**
     * Each token here expires a fixed 60 days after login, unlike the SDK, where the expiry comes
     * from the login's answer.
     */
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;

    public enum RequestCodeOffset {
        Login;

        public int toRequestCode() {
            return 0xface + ordinal();
        }
    }

    private FacebookCallback<LoginResult> mLoginCallback;

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        mLoginCallback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RequestCodeOffset.Login.toRequestCode()) return false;
        FacebookCallback<LoginResult> callback = mLoginCallback;
        if (resultCode == Activity.RESULT_CANCELED) {
            if (callback != null) callback.onCancel();
            return true;
        }
        String userId = data == null ? null : data.getStringExtra("user_id");
        if (userId == null) {
            if (callback != null) callback.onError(new FacebookException("Login failed"));
            return true;
        }
        List<String> answered = data.getStringArrayListExtra("permissions");
        Set<String> granted = new HashSet<String>(answered != null ? answered : new ArrayList<String>());
        Set<String> denied = new HashSet<String>(LoginManager.getInstance().getRequestedPermissions());
        denied.removeAll(granted);
        Set<String> permissions = new HashSet<String>(granted);
        AccessToken previous = AccessToken.getCurrentAccessToken();
        if (previous != null && userId.equals(previous.getUserId())) permissions.addAll(previous.getPermissions());
        AccessToken token = new AccessToken(userId, permissions, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(userId, data.getStringExtra("name")));
        if (callback != null) callback.onSuccess(new LoginResult(token, granted, denied));
        return true;
    }
}
