package com.sina.weibo.sdk.exception;

/** STAND-IN for the Weibo SDK's exception (Weibo's SDK is served by no registry). */
public class WeiboException extends Exception {
    public WeiboException(String message) {
        super(message);
    }
}
