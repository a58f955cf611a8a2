package com.privaria.cloud;

import com.facebook.login.LoginResult;

public class CloudView {
    /** The result of a Facebook login, null when it did not complete. */
    public static class LoginFBLiveEvent {
        public final LoginResult loginResult;

        public LoginFBLiveEvent(LoginResult loginResult) {
            this.loginResult = loginResult;
        }
    }
}
