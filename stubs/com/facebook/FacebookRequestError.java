package com.facebook;

/** STAND-IN for the Facebook SDK's error of a Graph request. */
public final class FacebookRequestError {
    private final int mErrorCode;
    private final String mErrorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "{code: " + mErrorCode + ", message: " + mErrorMessage + "}";
    }
}
