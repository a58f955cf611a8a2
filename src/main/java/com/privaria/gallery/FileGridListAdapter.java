/*
 * Adapter that shows each FileInfo of the caller's list as an image tile. It reads that list
 * directly, not a copy. Local files get a thumbnail decoded from disk at reduced size. Files with
 * a url, and files that fail to decode, show the placeholder drawable.
 */
package com.privaria.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.amgoo.amgoopanocam.R;

import java.util.List;

/** The files to send, each as a thumbnail; a photo on the web shows a placeholder. */
public class FileGridListAdapter extends BaseAdapter {
    private static final int THUMBNAIL_SIZE = 256;

    private final LayoutInflater mInflater;
    private final List<FileInfo> mFiles;

    public FileGridListAdapter(Context context, List<FileInfo> files, boolean shareOnly) {
        mInflater = LayoutInflater.from(context);
        mFiles = files;
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return mFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.file_grid_item, parent, false));
        FileInfo file = mFiles.get(position);
        // Decoding runs each time a tile is bound, recycled views included. A file with a url is
        // never fetched.
        Bitmap thumbnail = file.url == null ? decodeThumbnail(file.getFullPath()) : null;
        if (thumbnail != null) {
            view.setImageBitmap(thumbnail);
        } else {
            view.setImageResource(R.drawable.photo_placeholder);
        }
        return view;
    }

    private static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds. The sample then doubles while the width divided by
        // the next sample stays at or above 256. A 4000 px wide image goes 1, 2, 4, 8 and stops
        // because 4000/16 = 250, so it decodes about 500 px wide. An unreadable file reports a
        // width of -1, keeps sample 1, and its decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
