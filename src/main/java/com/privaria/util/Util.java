package com.privaria.util;

import android.content.Context;

public class Util {
    /** True when the app shows in Arabic. */
    public static boolean isArLanguage(Context context) {
        return "ar".equals(context.getResources().getConfiguration().locale.getLanguage());
    }
}
