/*
 * Shares a list of gallery files with a message behind a non-cancellable progress dialog, then
 * finishes with a toast and RESULT_OK or RESULT_CANCELED. In share-only mode it shares at once:
 * web files go into the text as links and local files are attached as streams. Otherwise an
 * AsyncTask uploads each local file to the cloud server in turn, keeping web files' urls. The
 * collected links are then either the final result (cloud share type) or sent as text to the
 * chosen app. The target app is picked by share type, with Android's chooser for any other value.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.amgoo.amgoopanocam.R;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends files with a message. Extras: "FileList" (ArrayList of FileInfo), "ShareMsg", "Type" (0
 * photos), "ShareType" (0 the cloud, 1 a WeChat chat, 2 WeChat moments, 3 WhatsApp) and
 * "ShareOnly". Unless ShareOnly, each file goes up to the app's cloud and the links are what is
 * shared; with ShareOnly the files themselves are shared (type 0: Android's share chooser).
 */
public class SendActivity extends Activity {
    private static final String TAG = SendActivity.class.getSimpleName();
    private static final int SHARE_CLOUD = 0;
    private static final int SHARE_WECHAT_FRIEND = 1;
    private static final int SHARE_WECHAT_MOMENTS = 2;
    private static final int SHARE_WHATSAPP = 3;

    private ArrayList<FileInfo> mFileList;
    private String mShareMsg;
    private String mMimeType;
    private int mShareType;
    private ProgressDialog mProgressDialog;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mFileList = (ArrayList<FileInfo>) intent.getSerializableExtra("FileList");
        mShareMsg = intent.getStringExtra("ShareMsg");
        mMimeType = intent.getIntExtra("Type", 0) == 0 ? "image/*" : "video/*";
        mShareType = intent.getIntExtra("ShareType", SHARE_CLOUD);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.sending));
        mProgressDialog.setCancelable(false);
        // The dialog is shown before either branch and is dismissed only in done, so every path
        // has to end there.
        mProgressDialog.show();
        if (intent.getBooleanExtra("ShareOnly", false)) {
            done(shareFiles());
        } else {
            new UploadTask().execute();
        }
    }

    private boolean shareFiles() {
        ArrayList<String> links = new ArrayList<String>();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (FileInfo file : mFileList) {
            if (file.url != null) {
                links.add(file.url);
            } else {
                uris.add(Uri.fromFile(new File(file.getFullPath())));
            }
        }
        return send(shareIntent(links, uris));
    }

    /** A share of the message with the links under it, and of the files if any. */
    private Intent shareIntent(List<String> links, ArrayList<Uri> uris) {
        StringBuilder text = new StringBuilder(mShareMsg);
        for (String link : links) text.append('\n').append(link);
        // One file gives ACTION_SEND with a single EXTRA_STREAM. Two or more give
        // ACTION_SEND_MULTIPLE with a list. With no files it is a text/plain send of the message
        // with each link on its own line.
        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(uris.isEmpty() ? "text/plain" : mMimeType);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (uris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        return intent;
    }

    /** Hands the intent to the app of the share type. */
    private boolean send(Intent intent) {
        // The WeChat types name explicit share screens, WhatsApp names only its package, and the
        // cloud type or any unknown value wraps the intent in a chooser. A missing target app
        // raises ActivityNotFoundException, which is reported as false rather than thrown.
        switch (mShareType) {
            case SHARE_WECHAT_FRIEND:
                intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                break;
            case SHARE_WECHAT_MOMENTS:
                intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
                break;
            case SHARE_WHATSAPP:
                intent.setPackage("com.whatsapp");
                break;
            default:
                intent = Intent.createChooser(intent, getString(R.string.share_to));
                break;
        }
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app to share with", e);
            return false;
        }
    }

    private void done(boolean ok) {
        mProgressDialog.dismiss();
        VPaiApplication.showToast(ok ? R.string.share_successful : R.string.share_failed);
        setResult(ok ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /** Uploads the file with the message to the cloud and returns its link. */
    private String upload(FileInfo file) throws IOException {
        // The file name and message go into the query string URL-encoded as UTF-8, and the body is
        // the raw file bytes. For example, the name "a b.jpg" is sent as name=a+b.jpg.
        URL url = new URL(CloudConfig.getServerUrl() + "files?name=" + URLEncoder.encode(file.name, "UTF-8")
                + "&message=" + URLEncoder.encode(mShareMsg, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(file.getFullPath()); OutputStream out = connection.getOutputStream()) {
                Util.copy(in, out);
            }
            // A status other than 200 and a reply without a string "url" field both surface as
            // IOException, so the caller sees one kind of failure. The connection is disconnected
            // in every case.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("the cloud answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                Util.copy(in, answer);
            }
            return new JSONObject(answer.toString("UTF-8")).getString("url");
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    private class UploadTask extends AsyncTask<Void, Integer, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> links = new ArrayList<String>();
            try {
                for (int i = 0; i < mFileList.size(); i++) {
                    // Progress is 1-based. For three files the dialog shows 1/3, 2/3 and 3/3 after
                    // the sending text, each just before that file is handled.
                    publishProgress(i + 1);
                    FileInfo file = mFileList.get(i);
                    links.add(file.url != null ? file.url : upload(file));
                }
            } catch (IOException e) {
                Log.w(TAG, "upload failed", e);
                return null;
            }
            return links;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog.setMessage(getString(R.string.sending) + " " + values[0] + "/" + mFileList.size());
        }

        @Override
        protected void onPostExecute(ArrayList<String> links) {
            // Null means an upload failed. For the cloud share type the uploads are the share, so
            // success is links != null and nothing is sent. Otherwise the links go out as a
            // text-only share.
            if (links == null || mShareType == SHARE_CLOUD) {
                done(links != null);
                return;
            }
            done(send(shareIntent(links, new ArrayList<Uri>())));
        }
    }
}
