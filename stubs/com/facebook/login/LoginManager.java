package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * STAND-IN for the Facebook SDK's LoginManager. A login opens the login screen for result, with
 * the Login request code and the permissions asked for (extra "permissions"); the screen's answer
 * goes through the activity's CallbackManager.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";

    private static final LoginManager sInstance = new LoginManager();
    private List<String> mRequestedPermissions = new ArrayList<String>();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    /** The permissions of the login that was opened last. */
    public List<String> getRequestedPermissions() {
        return mRequestedPermissions;
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        mRequestedPermissions = new ArrayList<String>(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }
}
