/*
 * Keeps the current token in a static field only; the SDK also caches and broadcasts it.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** STAND-IN for the Facebook SDK's access token (Facebook Login can't be had here). */
public final class AccessToken {
    private static AccessToken sCurrent;

    private final String mUserId;
    private final Set<String> mPermissions;
    private final long mExpiresMs;

    public AccessToken(String userId, Collection<String> permissions, long expiresMs) {
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        mExpiresMs = expiresMs;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpiresMs;
    }
}
