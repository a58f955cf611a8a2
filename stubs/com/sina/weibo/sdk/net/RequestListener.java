package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

/** STAND-IN for the Weibo SDK's listener of a request: the answer's JSON, or the exception. */
public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
