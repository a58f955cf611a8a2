/*
 * Classifies a file as photo, video or unknown by the lowercased text after the last dot in its
 * name.
 */
package com.privaria.common.util;

import java.util.Locale;

public class FileMediaType {
    public static final int UNKNOWN = 0;
    public static final int PHOTO = 1;
    public static final int VIDEO = 2;

    /** The media type of a file, from its name's extension. */
    public static int getMediaType(String fileName) {
        // With no dot, lastIndexOf gives -1 and the whole name is used. For example, "IMG.JPG"
        // gives "jpg" and PHOTO, while "notes" gives UNKNOWN.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return PHOTO;
            case "mp4": case "mov": case "3gp":
                return VIDEO;
            default:
                return UNKNOWN;
        }
    }
}
