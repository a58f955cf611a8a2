package com.privaria.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {
    /** True when the app shows in Arabic. */
    public static boolean isArLanguage(Context context) {
        return "ar".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    /** Copies the rest of the input to the output. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
}
