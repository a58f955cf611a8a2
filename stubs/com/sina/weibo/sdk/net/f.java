package com.sina.weibo.sdk.net;

/** STAND-IN for the Weibo SDK's listener of a request: the answer's JSON, or the exception. */
public interface f {
    void onComplete(String response);

    void onWeiboException(com.sina.weibo.sdk.b.a_2 e);
}
