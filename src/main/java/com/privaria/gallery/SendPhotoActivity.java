/*
 * Collects photos handed in by an ACTION_SEND or ACTION_SEND_MULTIPLE intent (at most six), shows
 * them in a grid with a caption box, and passes them on for sharing. handleIntent fills mFileList
 * from the intent's stream URIs before onCreate builds the grid over that list, so those two steps
 * must stay in that order. The share buttons, and the menu's confirm item outside Facebook mode,
 * send the caption, the list and a share type to SendActivity. In Facebook mode the confirm item
 * instead uploads the first photo through SocialShareUtil behind a progress dialog. A failed first
 * attempt can be retried after a successful login result, driven by onActivityResult and a delayed
 * handler message, with mShareDialog doubling as the marker that a retry is still wanted.
 */
package com.privaria.gallery;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.amgoo.amgoopanocam.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudView;
import com.privaria.common.util.FileMediaType;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.TeImageAddlogo;
import com.privaria.util.isEmojiUtil;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Screen that lets the user caption the received photos and pick a share target; it registers
 * itself with Config on creation and finishes itself whenever the incoming intent cannot be used.
 */
public class SendPhotoActivity extends Activity {
    /**
     * Boolean intent extra keys read by handleIntent; each defaults to false when the caller omits
     * it.
     */
    public static final String SHARE_ONLY_KEY = "share_only_key";
    public static final String SHARE_2_FACEBOOK = "share_facebook_key";
    public static final String SHARE_2_WEIXIN = "share_weixin_key";
    public static final String SHARE_2_WHATSAPP = "share_whatsapp_key";
    /**
     * Message code for the delayed Facebook upload retry posted from onActivityResult and handled
     * by mHandler.
     */
    private static final int MSG_UPLOAD_RETRY = 1000;

    private static final String TAG = SendPhotoActivity.class.getSimpleName();

    private TextView mNumberTextView = null;
    private EditText mEditText = null;
    /**
     * Mode flags copied from the launching intent; they choose which share rows are visible,
     * whether the menu appears and whether the confirm item uploads to Facebook directly.
     */
    private boolean mShareOnly = false;
    private boolean mIsShare2Facebook = false;
    private boolean mIsShare2Weixin = false;
    private boolean mIsShare2WhatsApp = false;

    /**
     * Photos selected for sharing, in intent order; the grid adapter, SendActivity and the
     * Facebook upload all read this same list.
     */
    private ArrayList<FileInfo> mFileList = new ArrayList<FileInfo>();
    private CallbackManager mFacebookCallbackManager;
    /**
     * Null until the first Facebook upload attempt builds it, and nulled again on back, pause or a
     * final failure; doUpload2Facebook and mHandler read null versus non-null as first attempt
     * versus retry.
     */
    private MaterialDialog mShareDialog;

    /**
     * The adapter is built over mFileList and mShareOnly, so handleIntent must run first. If
     * handleIntent finishes the activity, setup still runs over an empty list.
     */
    @Override
    @TargetApi(18)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo);

        Config.getInstance().addActivity(this);

        handleIntent(getIntent());

        updateActionbar(null);

        GridView gridview = (GridView) findViewById(R.id.send_photo_gridview);
        gridview.setAdapter(new FileGridListAdapter(this, mFileList, mShareOnly));
        // A single photo gets one full-width column instead of the layout's default column count.
        if (mFileList.size() == 1) {
            gridview.setNumColumns(1);
        }
        mNumberTextView = (TextView) findViewById(R.id.send_photo_text_num);
        mEditText = (EditText) findViewById(R.id.send_photo_edittext);
        mEditText.addTextChangedListener(new TextWatcher() {

            // Runs on every caption edit to filter the character before the cursor, toggle the
            // hint and refresh the remaining-characters counter.
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String editable = s.toString();
                int curpos = mEditText.getSelectionStart();
                // Only the character just left of the cursor is checked. When the cursor is at
                // position 0 there is nothing to check.
                int testpos = curpos - 1;
                if (testpos >= 0) {
                    // Removes that character when isEmojiUtil.isEmojiCharacter returns false for
                    // it. The removal edits the same text, so this listener fires again for that
                    // edit.
                    if (!isEmojiUtil.isEmojiCharacter(s.charAt(testpos))) {
                        mEditText.getText().delete(testpos, testpos + 1);
                    }
                }

                // The hint is shown only while the caption is empty; clearing it otherwise keeps
                // it out of the way of typed text.
                if (editable.isEmpty()) {
                    mEditText.setHint(R.string.hint_send_video);
                } else {
                    mEditText.setHint("");
                }
                // Remaining count against a 120-character budget, for example 15 characters typed
                // shows 105. Nothing here stops input past 120, so the number can go negative.
                int len = 120 - s.length();
                mNumberTextView.setText(len + getString(R.string.msg_input_character_hint));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEditText.requestFocus();

        ImageView share2WxMoments = (ImageView) findViewById(R.id.check_pengyouquan);
        share2WxMoments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each row passes a fixed share type to SendActivity: 2 for the check_pengyouquan
                // view, 1 for check_friend and 3 for check_whatsapp_friend. The menu's confirm
                // item passes 0.
                doUploadAndShare(2);
            }
        });
        ImageView share2WxFriend = (ImageView) findViewById(R.id.check_friend);
        share2WxFriend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doUploadAndShare(1);
            }
        });
        // The Weixin and WhatsApp rows are hidden unless their intent flags were set, so only the
        // chosen target's buttons can be tapped.
        if (!mIsShare2Weixin) {
            findViewById(R.id.share_to_weixin_link).setVisibility(View.GONE);
        }

        ImageView share2WhatsAppGroups = (ImageView) findViewById(R.id.check_whatsapp_friend);
        share2WhatsAppGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "sharetowhatsappfriends setOnClickListener");
                doUploadAndShare(3);
            }
        });
        if (!mIsShare2WhatsApp) {
            findViewById(R.id.share_to_whatsapp_link).setVisibility(View.GONE);
        }

        // Facebook mode retitles the bar and registers mFacebookCallback with the login manager.
        // mFacebookCallbackManager exists only in this mode, and onActivityResult uses it in the
        // login branch.
        if (mIsShare2Facebook) {
            updateActionbar(getString(R.string.share_to) + " Facebook");
            mFacebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mFacebookCallbackManager, mFacebookCallback);
        }
    }

    /**
     * Replaces the bar's own title with a centered white TextView. A null title falls back to the
     * send_title string; onCreate calls this twice in Facebook mode, and the second call swaps in
     * the Facebook title view.
     */
    private void updateActionbar(String title) {
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            actionbar.setDisplayHomeAsUpEnabled(true);
            // setHomeAsUpIndicator exists only from API 18 (JELLY_BEAN_MR2), hence the version
            // guard and the TargetApi(18) on onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                actionbar.setHomeAsUpIndicator(R.drawable.btn_back);
            // The native title is cleared so that only the custom view's text shows.
            actionbar.setTitle(null);
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setDisplayShowHomeEnabled(false);
            TextView title_bar = new TextView(this);
            if (title != null) {
                title_bar.setText(title);
            } else {
                title_bar.setText(R.string.send_title);
            }
            title_bar.setTextColor(Color.WHITE);
            title_bar.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
            ActionBar.LayoutParams actionBarLayoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionbar.setCustomView(title_bar, actionBarLayoutParams);
            actionbar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Launches SendActivity for a result with request code 0, carrying the trimmed caption, the
     * share-only flag, the share type and the whole mFileList. Whatever result comes back is
     * handled by onActivityResult.
     */
    public void doUploadAndShare(int shareType) {
        Intent intent = new Intent(this, SendActivity.class);
        intent.putExtra("Type", 0);
        intent.putExtra("ShareMsg", mEditText.getText().toString().trim());
        intent.putExtra("ShareOnly", mShareOnly);
        intent.putExtra("ShareType", shareType);
        intent.putExtra("FileList", mFileList);
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The confirm menu appears only when neither the Weixin nor the WhatsApp flag is set; in
        // those modes sharing goes through the on-screen rows alone.
        Log.i(TAG, "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!mIsShare2Weixin && !mIsShare2WhatsApp) {
            getMenuInflater().inflate(R.menu.send_photo, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.send_ok) {
            // The confirm item uploads to Facebook from this screen in Facebook mode and otherwise
            // hands off to SendActivity with share type 0.
            if (mIsShare2Facebook) {
                // upload the photo to Facebook
                doUpload2Facebook();
            } else {
                doUploadAndShare(0);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The bar's up arrow behaves exactly like the back key, including dismissing the share
            // dialog.
            onBackPressed();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + ", " + resultCode);
        // Only a Facebook login result with RESULT_OK is forwarded to the callback manager and
        // schedules an upload retry.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() && resultCode == RESULT_OK) {
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

            // Any pending retry is removed before a new one is queued 2000 ms later, so repeated
            // login results lead to one upload attempt rather than several.
            mHandler.removeMessages(MSG_UPLOAD_RETRY);
            mHandler.sendEmptyMessageDelayed(MSG_UPLOAD_RETRY, 2000);
        } else {
            // Every other result finishes the screen, including the return from SendActivity and a
            // cancelled or failed login.
            finish();
        }
    }

    /**
     * Reads the four mode flags, then fills mFileList from EXTRA_STREAM according to the action.
     * It returns false after calling finish when the action is unknown or no URIs are present, and
     * true otherwise, even if no URI produced a photo.
     */
    private boolean handleIntent(Intent intent) {
        boolean ret = true;
        mShareOnly = intent.getBooleanExtra(SHARE_ONLY_KEY, false);
        mIsShare2Weixin = intent.getBooleanExtra(SHARE_2_WEIXIN, false);
        mIsShare2Facebook = intent.getBooleanExtra(SHARE_2_FACEBOOK, false);
        mIsShare2WhatsApp = intent.getBooleanExtra(SHARE_2_WHATSAPP, false);
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SEND)) {
            mFileList.clear();
            // A single shared item arrives as one Uri; a missing Uri ends the screen.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.i(TAG, "uri = " + uri);
            if (uri == null) {
                finish();
                ret = false;
            } else {
                processUri(uri);
            }
        } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            mFileList.clear();
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris != null) {
                for (Uri uri : imageUris) {
                    processUri(uri);
                    // The list is capped at six photos. When the sixth photo is added the limit
                    // toast is shown and later URIs are ignored, even when exactly six were sent;
                    // non-photo URIs do not count toward the limit.
                    if (mFileList.size() == 6) {
                        VPaiApplication.showToast(R.string.msg_input_photo_limit_count6);
                        break;
                    }
                }
            } else {
                Log.e(TAG, "can not get uris");
                finish();
                ret = false;
            }
        } else {
            Log.e(TAG, "wrong action, finish");
            finish();
            ret = false;
        }
        return ret;
    }

    /**
     * Turns one Uri into a FileInfo and appends it to mFileList. The scheme is compared exactly,
     * so a different case or any other scheme adds nothing.
     */
    private void processUri(Uri uri) {
        // Only file, http and https schemes add anything. In each case only entries whose fileType
        // is PHOTO are kept, and the rest are skipped without a message.
        if (uri.getScheme().compareTo("file") == 0) {
            String mFileName = uri.toString().replace("file://", "");
            Log.i(TAG, "mFileName = " + mFileName);
            File file = new File(mFileName);
            if (file.exists()) {
                FileInfo fi = new FileInfo(file.getName(), false);
                fi.size = fileSizeMsg(file.getPath());
                fi.lsize = file.length();
                fi.modifytime = file.lastModified();
                fi.isDirectory = false;
                // The path keeps a trailing slash, so the parent directory and name can be joined
                // back into the full path used by doUpload2Facebook.
                fi.path = file.getParent() + "/";
                fi.fileType = FileMediaType.getMediaType(file.getName());
                Log.i(TAG, "fi = " + fi.toString());
                if (fi.fileType == FileMediaType.PHOTO)
                    mFileList.add(fi);
            }
        } else if (uri.getScheme().compareTo("http") == 0 || uri.getScheme().compareTo("https") == 0) {
            String mFileUrl = uri.toString();
            String[] parts = mFileUrl.split("/");
            FileInfo fi = new FileInfo(parts[parts.length - 1], false);
            fi.fileType = FileMediaType.getMediaType(fi.name);
            fi.url = mFileUrl;
            Log.i(TAG, "fi = " + fi.toString());
            if (fi.fileType == FileMediaType.PHOTO)
                mFileList.add(fi);
        }
    }

    /**
     * Returns a readable size for a regular file, or an empty string for a directory or a missing
     * path.
     */
    private String fileSizeMsg(String path) {
        File file = new File(path);
        String fileSizeString = "";
        if (file.isFile()) {
            fileSizeString = formatFileSize(file.length());
        }
        return fileSizeString;
    }

    /**
     * Divides by the largest unit that fits and keeps one digit after the decimal point by cutting
     * the text, not rounding it. For 1536 bytes, 1536/1024 gives "1.5"; the point sits at index 1,
     * so "1.5000" is cut to "1.5" and the result is "1.5KB".
     */
    private String formatFileSize(long fileSize) {
        String fileSizeString;
        // The appended "000" makes sure enough characters exist for the cut; for example 3 MB
        // gives "3.0" and then "3.0000", which is cut to "3.0MB".
        if (fileSize >= 1073741824) {
            int indexGB = String.valueOf((float) fileSize / 1073741824).indexOf(".");
            fileSizeString = (float) fileSize / 1073741824 + "000";
            fileSizeString = fileSizeString.substring(0, indexGB + 2) + "GB";
        } else if (fileSize >= 1048576) {
            int indexMB = String.valueOf((float) fileSize / 1048576).indexOf(".");
            fileSizeString = (float) fileSize / 1048576 + "000";
            fileSizeString = fileSizeString.substring(0, indexMB + 2) + "MB";
        } else if (fileSize >= 1024) {
            int indexKB = String.valueOf((float) fileSize / 1024).indexOf(".");
            fileSizeString = (float) fileSize / 1024 + "000";
            fileSizeString = fileSizeString.substring(0, indexKB + 2) + "KB";
        } else if (fileSize < 1024) {
            // Sizes under one KB are shown as a whole number of bytes, for example 512 gives
            // "512B".
            fileSizeString = String.valueOf(fileSize) + "B";
        } else
            fileSizeString = "";
        return fileSizeString;
    }

    /**
     * Uploads only the first photo in mFileList to Facebook with the trimmed caption. If the photo
     * is 4096 or 3840 pixels wide, it first stamps a matching logo onto a copy and uploads that
     * copy.
     */
    private void doUpload2Facebook() {
        FileInfo file = mFileList.get(0);
        Uri uri = Uri.fromFile(new File(file.getFullPath()));

        // firstretry captures whether a dialog had to be built now. A first attempt that fails
        // keeps its dialog open and shows the message there; a retry that fails closes the screen
        // with a toast.
        final boolean firstretry = mShareDialog == null;
        if (mShareDialog == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(SendPhotoActivity.this);
            builder.title(getString(R.string.share_to) + " Facebook");
            builder.theme(Theme.DARK);
            builder.cancelable(false);
            // An indeterminate progress style; the bar stays hidden until the first progress
            // callback.
            builder.progress(true, 100, true);
            mShareDialog = builder.build();
        }
        mShareDialog.show();
        final ProgressBar progressBar = mShareDialog.getProgressBar();
        progressBar.setVisibility(View.GONE);

        int logoresId = 0;
        final Bitmap bmSrcFile;
        String addlogofilepath = null;
        // The full image is decoded only to read its width for choosing a logo. If decoding fails,
        // the upload goes ahead without a logo.
        bmSrcFile = BitmapFactory.decodeFile(file.getFullPath(), null);
        //add logo if needed
        if (bmSrcFile != null && bmSrcFile.getWidth() == 4096) {
            //atach logo
            logoresId = R.drawable.vpai_logo_polar4096;
        } else if (bmSrcFile != null && bmSrcFile.getWidth() == 3840) {
            logoresId = R.drawable.vpai_logo_polar3840;
        }
        if (logoresId != 0) {
            Bitmap bitmaplogo = BitmapFactory.decodeResource(this.getResources(), logoresId, null);
            if (bmSrcFile != null && bitmaplogo != null) {
                Log.i("devtrace", "devtrace add logo process");

                // Receives the source bitmap, the logo and the original path, and returns the path
                // of the stamped file. A null result falls back to the plain upload below.
                addlogofilepath = TeImageAddlogo.addLogoOnPanoPhoto(this.getApplicationContext(), bmSrcFile, bitmaplogo, file.getFullPath());

                if (bitmaplogo != null) {
                    Log.i("devtrace", "devtrace add logo bitmaplogo.recycle");
                    bitmaplogo.recycle();
                }
            }
        }
        // The decoded source is released before uploading in every case, because the upload works
        // from a file Uri, not from this bitmap.
        if (bmSrcFile != null) {
            Log.i("devtrace", "devtrace add logo bitmapSrcFile.recycle");
            bmSrcFile.recycle();
        }

        // The logo branch uploads the stamped copy and deletes it once the upload succeeds or
        // fails. The plain branch below uploads the original file and deletes nothing.
        if (addlogofilepath != null) {
            Log.i("devtrace", "devtrace upload photo with logo");
            final File filelogo = new File(addlogofilepath);
            Uri mnewuri;

            mnewuri = Uri.fromFile(filelogo);
            Log.i("devtrace", "devtrace mnewuri=" + mnewuri);
            SocialShareUtil.uploadPhoto2Facebook(mnewuri, mEditText.getText().toString().trim(),
                    this, new SocialShareUtil.OnFacebookUploadCallback() {

                        @Override
                        public void onFailure(int err_code, String err) {
                            Log.d(TAG, "onFailure, errCode: " + err_code + ", err: " + err);
                            String msg;
                            // Maps error codes to messages: -4 is a network error and -1 means
                            // Facebook is not installed. On the first attempt -3 and -2 show the
                            // publish-permission and login prompts; on a retry both show the login
                            // error. Any other code shows the generic retry text.
                            switch (err_code) {
                                case -4:
                                    msg = getString(R.string.err_network);
                                    break;
                                case -3:
                                    msg = getString(firstretry ? R.string.fb_request_publish_permission : R.string.login_error);
                                    break;
                                case -2:
                                    msg = getString(firstretry ? R.string.livestream_login_facebook : R.string.login_error);
                                    break;
                                case -1:
                                    msg = getString(R.string.not_install_facebook);
                                    break;
                                default:
                                    msg = getString(R.string.err_retry);
                                    break;
                            }
                            if (filelogo.exists()) {
                                filelogo.delete();
                            }
                            // On a first attempt the dialog stays open and non-cancelable and
                            // shows the message, which keeps mShareDialog non-null so that a later
                            // login result can trigger the retry.
                            if (firstretry) {
                                mShareDialog.setContent(msg);
                            } else {
                                if (mShareDialog != null)
                                    mShareDialog.dismiss();
                                mShareDialog = null;
                                VPaiApplication.toastHelper.show(getString(R.string.share_failed) + "\n" + msg);
                                finish();
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "onSuccess");
                            if (mShareDialog != null)
                                mShareDialog.dismiss();
                            if (filelogo.exists()) {
                                filelogo.delete();
                            }
                            VPaiApplication.showToast(R.string.share_successful);
                            finish();
                        }

                        @Override
                        public void onProgress(long current, long max) {
                            Log.d(TAG, "onProgress, current: " + current + ", max: " + max);
                            if (mShareDialog != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                // Percent is computed in long arithmetic before narrowing, for
                                // example 512 of 2048 bytes gives 25. At 100 the waiting text
                                // replaces the percentage.
                                int progress = (int) (current * 100 / max);
                                String msg = getString(R.string.upload) + ": " + progress + "%";
                                mShareDialog.setContent(msg);
                                if (progress == 100) {
                                    mShareDialog.setContent(getString(R.string.upload_ok_waiting));
                                }
                                mShareDialog.show();
                            }
                        }
                    });

        } else {
            Log.i("devtrace", "devtrace upload photo without logo");
            SocialShareUtil.uploadPhoto2Facebook(uri, mEditText.getText().toString().trim(),
                    this, new SocialShareUtil.OnFacebookUploadCallback() {

                        // The same error mapping as the logo branch, except that no temporary file
                        // exists to delete.
                        @Override
                        public void onFailure(int err_code, String err) {
                            Log.d(TAG, "onFailure, errCode: " + err_code + ", err: " + err);
                            String msg;
                            switch (err_code) {
                                case -4:
                                    msg = getString(R.string.err_network);
                                    break;
                                case -3:
                                    msg = getString(firstretry ? R.string.fb_request_publish_permission : R.string.login_error);
                                    break;
                                case -2:
                                    msg = getString(firstretry ? R.string.livestream_login_facebook : R.string.login_error);
                                    break;
                                case -1:
                                    msg = getString(R.string.not_install_facebook);
                                    break;
                                default:
                                    msg = getString(R.string.err_retry);
                                    break;
                            }
                            if (firstretry) {
                                mShareDialog.setContent(msg);
                            } else {
                                if (mShareDialog != null)
                                    mShareDialog.dismiss();
                                mShareDialog = null;

                                VPaiApplication.toastHelper.show(getString(R.string.share_failed) + "\n" + msg);
                                finish();
                            }
                        }

                        // On success the dialog is dismissed, a toast is shown and the screen
                        // closes.
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "onSuccess");
                            if (mShareDialog != null)
                                mShareDialog.dismiss();
                            VPaiApplication.showToast(R.string.share_successful);
                            finish();
                        }

                        @Override
                        public void onProgress(long current, long max) {
                            Log.d(TAG, "onProgress, current: " + current + ", max: " + max);
                            if (mShareDialog != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                int progress = (int) (current * 100 / max);
                                String msg = getString(R.string.upload) + ": " + progress + "%";
                                mShareDialog.setContent(msg);
                                if (progress == 100) {
                                    mShareDialog.setContent(getString(R.string.upload_ok_waiting));
                                }
                                mShareDialog.show();
                            }
                        }
                    });
        }
    }

    /**
     * Forwards the login outcome on the default EventBus as a LoginFBLiveEvent, carrying the
     * result on success and null on cancel or error.
     */
    FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            EventBus.getDefault().post(new CloudView.LoginFBLiveEvent(loginResult));
        }

        @Override
        public void onCancel() {
            EventBus.getDefault().post(new CloudView.LoginFBLiveEvent(null));
        }

        @Override
        public void onError(FacebookException e) {
            EventBus.getDefault().post(new CloudView.LoginFBLiveEvent(null));
        }
    };

    /**
     * The retry runs only while mShareDialog is non-null. Back, pause and a final failure all
     * clear it, which turns a queued retry into a no-op.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_RETRY:
                    if (mShareDialog != null) {
                        // retry upload FB
                        doUpload2Facebook();
                    }
                    break;
            }
        }
    };

    /**
     * The dialog is dismissed and dropped after the default back handling, so no dialog outlives
     * the screen and no retry fires afterwards.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mShareDialog != null) {
            Log.v("devtrace", "devtrace dismiss dialog");
            if (mShareDialog.isShowing())
                mShareDialog.dismiss();
            mShareDialog = null;
        }
    }

    /**
     * Pausing drops the share dialog as well, so the next upload attempt builds a new dialog and
     * counts as a first attempt.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mShareDialog != null) {
            Log.v("devtrace", "devtrace dismiss dialog onpause");
            if (mShareDialog.isShowing())
                mShareDialog.dismiss();
            mShareDialog = null;
        }
    }

}
