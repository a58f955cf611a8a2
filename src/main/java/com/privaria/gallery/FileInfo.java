package com.privaria.gallery;

import java.io.Serializable;

/** A file shown in the gallery: a local file (path + name) or a photo on the web (url). */
public class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String path;
    public String url;
    public String size;
    public long lsize;
    public long modifytime;
    public boolean isDirectory;
    public int fileType;

    public FileInfo(String name, boolean isDirectory) {
        this.name = name;
        this.isDirectory = isDirectory;
    }

    public String getFullPath() {
        return path + name;
    }

    @Override
    public String toString() {
        return "FileInfo{name=" + name + ", path=" + path + ", url=" + url + ", size=" + size
                + ", fileType=" + fileType + "}";
    }
}
