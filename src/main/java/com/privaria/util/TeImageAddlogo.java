package com.privaria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TeImageAddlogo {
    /**
     * Writes a copy of the panorama with the logo along its bottom edge (the nadir), centred, as
     * a new JPEG file in the cache, and returns its path; null when it can't.
     */
    public static String addLogoOnPanoPhoto(Context context, Bitmap photo, Bitmap logo, String photoPath) {
        Bitmap copy = photo.copy(Bitmap.Config.ARGB_8888, true);
        if (copy == null) return null;
        new Canvas(copy).drawBitmap(logo, (copy.getWidth() - logo.getWidth()) / 2f, copy.getHeight() - logo.getHeight(), null);
        String name = new File(photoPath).getName();
        File file = new File(context.getCacheDir(), "logo_" + name.replaceFirst("\\.[^.]*$", "") + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            return copy.compress(Bitmap.CompressFormat.JPEG, 95, out) ? file.getPath() : null;
        } catch (IOException e) {
            return null;
        } finally {
            copy.recycle();
        }
    }
}
