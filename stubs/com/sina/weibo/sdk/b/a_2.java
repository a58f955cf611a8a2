package com.sina.weibo.sdk.b;

/** STAND-IN for the Weibo SDK's exception (Weibo's SDK is served by no registry). */
public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
