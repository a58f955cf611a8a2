/*
 * Creates a live broadcast on YouTube, Facebook or Weibo, starts the camera pushing to it, and
 * returns the broadcast's id, title, publish time and watch URL to the caller as the activity
 * result. Each platform follows the same path: sign in, ask the platform for a broadcast and a
 * push address, hand that address to the camera through the static sCameraControlView, then wait
 * for the camera's status callback or its command reply. YouTube adds two later steps:
 * YouTubeApi.startEvent once the camera reports state 1, then repeated status polls until the
 * broadcast reads live. The chosen resolution and privacy are held by two TextListAdapter
 * instances, and the shared progress dialog's cancel button sets mCanceled, which the create,
 * start and poll steps check before going on.
 */
package com.privaria.camera;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amgoo.amgoopanocam.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.via.vpailib.vpaiinterface.EventData;
import com.via.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.facebook.FbLiveStopper;
import com.privaria.weibo.WeiboLiveStopper;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudView;
import com.privaria.cloud.LiveLoginManager;
import com.privaria.community.event.LiveLoginRequestEvent;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.util.Util;
import com.privaria.util.weibo.WBManager;
import com.privaria.util.weibo.WBUserInfo;
import com.privaria.widget.VPaiDialog;
import com.weibolive.api.CreateLiveApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateLiveStreamActivity extends Activity implements View.OnClickListener {

    /**
     * Extras written into the launching intent and returned with setResult. KEY_BROADCAST_LIVING
     * is true after a successful start and false when the user backs out, and the publish time is
     * a long in milliseconds since the epoch.
     */
    public static final String KEY_BROADCAST_ID = "broadcast_id";
    public static final String KEY_BROADCAST_TITLE = "broadcast_title";
    public static final String KEY_BROADCAST_PUBLISH_TIME = "broadcast_publish_time";
    public static final String KEY_BROADCAST_WATCH_URL = "broadcast_watch_url";
    public static final String KEY_BROADCAST_LIVING = "broadcast_living";
    /**
     * Holds one of the LIVE_PLATFORM_ values. The Facebook, Weibo and GetLiveStatusEventTask
     * results set it, while UpdateLiveEventTask's result leaves it out.
     */
    public static final String KEY_BROADCAST_TYPE = "broadcast_publish_type";
    private static final String TAG = "Vpai_CreateLiveStreamActivity";

    /**
     * Used only as the request code of the GET_ACCOUNTS permission request; it shares the number
     * 100 with MSG_CMD_STOP_LIVE_TIMEOUT, but request codes and Handler message codes are separate
     * spaces and never meet.
     */
    private static final int REQUEST_CODE_YT_LIVE_PERMISSION = 100;                //权限申请自定义码
    /**
     * Platform ids read from the "type" extra in onCreate, which falls back to YouTube. RTMP and
     * OTHERS have no case in any switch of this class, so for them the layout keeps its default
     * look and the start button does nothing.
     */
    public static final int LIVE_PLATFORM_YOUTUBE = 0;
    public static final int LIVE_PLATFORM_FACEBOOK = 1;
    public static final int LIVE_PLATFORM_RTMP = 2;
    public static final int LIVE_PLATFORM_OTHERS = 3;
    public static final int LIVE_PLATFORM_WEIBO = 4;


    /**
     * Static hand-off from the caller. Every start and cancel path calls into sCameraControlView
     * without a null check, so it must be assigned before this activity is launched; sVPaiDevice
     * is copied into mVPaiDevice in onCreate.
     */
    public static CameraControlView sCameraControlView;
    public static VPaiDevice sVPaiDevice;
    private VPaiDevice mVPaiDevice;

    private ImageView mLiveStreamPlatformLogo;
    private TextView mLiveStreamUserNameTxt;
    private TextView mLiveStreamUserEmailTxt;
    private EditText mLiveStreamTitleEdit;
    private TextView mLiveStreamResolutionTxt;
    private TextView mLiveStreamPrivacyTxt;
    private Button mLiveStreamStartBtn;
    /**
     * mLiveStreamProgressDialog is shared by every platform's create and start steps and carries
     * the cancel button. mStatusProgressDialog only shows the reset-to-preview wait after a failed
     * YouTube step and is closed by the camera's stop reply or by the timeout message.
     */
    private ProgressDialog mLiveStreamProgressDialog;
    private ProgressDialog mStatusProgressDialog;

    /**
     * Null until a platform returns an id. The cancel button only ends a platform broadcast when
     * this is set, and each create step clears it first, so a cancel while the request is running
     * finds no id.
     */
    private String mLiveStreamBroadcastId = null;  // id of the created live broadcast
    private String mLiveStreamBroadcastTitle = null;
    /**
     * Publish time reported to the caller. For YouTube it is the scheduled start, the creation
     * moment plus 5000 ms; for Facebook and Weibo it is the moment the platform's create response
     * arrived.
     */
    private long mLiveStreamScheduledTimeMs = 0; // ms


    private Dialog mLiveStreamPrivacyDialog;
    private Dialog mLiveStreamResolutionDialog;
    private View mLiveStreamAccountView;
    private View mLiveStreamResolutionView;
    private View mLiveStreamPrivacyView;
    private TextListAdapter mPrivacyListAdapter;
    private TextListAdapter mResolutionListAdapter;
    /**
     * Shown when YouTube reports that live streaming is not enabled or is blocked for the account;
     * its OK button opens the YouTube features page in a browser.
     */
    private AlertDialog mEnableLiveFeaturesDialog;

    // FB Live
    private CallbackManager mFBCallbackManager;

    /**
     * Facebook publish permission needed before a live video is created; checkFBLivePermission
     * compares granted permissions to it without regard to case.
     */
    private static final String FB_LIVE_PERMISSION = "publish_actions";

    /**
     * Handler message code for the delayed Facebook account refresh. It is re-sent with
     * removeMessages first, so back-to-back activity results collapse into a single refresh.
     */
    private static final int MSG_LOGIN_STATUS_DELAY = 101;

    // Weibo Live
    private SsoHandler mSsoHandler;
    /**
     * Built anew on each Weibo create, with the access token read from AccessTokenKeeper at that
     * moment.
     */
    private CreateLiveApi mCreateApi;
    private int mLivePlatformType = LIVE_PLATFORM_YOUTUBE;

    /**
     * Set by the progress dialog's cancel button and cleared at the top of doStartLiveStream.
     * Async steps that finish after a cancel read it to stop the camera or skip their follow-up
     * work.
     */
    private boolean mCanceled = false;
    /**
     * Guards the YouTube account chooser against being opened twice: set when initData or
     * doLoginYouTube opens it, cleared when onActivityResult receives the login result.
     */
    private boolean mAutoLogin = false;

    private static final int MSG_CMD_STOP_LIVE_TIMEOUT = 100;

    /**
     * Time in ms that mStatusProgressDialog may wait for the camera to confirm a stop before
     * MSG_CMD_STOP_LIVE_TIMEOUT closes it.
     */
    private static final int MSG_TIMEOUT=30000;
    /**
     * Delay in ms before each YouTube status poll. With GET_live_status_count starting at 0 and
     * Retry_getstatus_count_max at 11, a broadcast that never turns live is polled 12 times, the
     * last with the count at 11, so the failure path runs after at least 12 × 5000 = 60000 ms.
     */
    private long Retry_getstatus_TIMEOUT=5000;
    /**
     * Static, so the retry count is shared by every instance of this activity; each terminal
     * outcome of GetLiveStatusEventTask resets it to 0.
     */
    private static int GET_live_status_count=0;
    private static int Retry_getstatus_count_max=11;



    /**
     * Created in a field initializer on the main thread, so its messages and posted runnables run
     * there and may touch the dialogs. It handles the delayed Facebook account refresh and the
     * stop timeout that closes the status dialog if the camera never replies.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN_STATUS_DELAY:
                    // Only the Facebook path sends this message, but the platform is checked again
                    // before the account views are rewritten.
                    if (mLivePlatformType == LIVE_PLATFORM_FACEBOOK) {
                        refreshFacebookLiveStatus();
                    }
                    break;
                case MSG_CMD_STOP_LIVE_TIMEOUT:
                    // Reached when the camera has not answered a stop within MSG_TIMEOUT, so the
                    // reset-to-preview wait cannot stay on screen for good.
                    if (mStatusProgressDialog.isShowing()) mStatusProgressDialog.dismiss();
                    break;

            }
        }
    };

    /**
     * Reads the platform, binds the views, then styles the start button, action bar, logo and
     * account icon for that platform before initData starts any sign-in. initView must run before
     * the switch, because the styling writes into mLiveStreamStartBtn, which initView binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_livestream);
        Config.getInstance().addActivity(this);
        mVPaiDevice = sVPaiDevice;
        mLiveStreamPlatformLogo = (ImageView)findViewById(R.id.livestream_platform_logo);
        Bundle bun = getIntent().getExtras();
        if (bun != null) {
            // Missing extras or a missing "type" key leave the default, YouTube.
            mLivePlatformType = bun.getInt("type", LIVE_PLATFORM_YOUTUBE);
        }

        initView();
        switch(mLivePlatformType) {
            case LIVE_PLATFORM_YOUTUBE:
                mLiveStreamStartBtn.setBackgroundResource(R.drawable.red_btn_bg);
                mLiveStreamStartBtn.setTextColor(Color.WHITE);
                setActionBarMidtitleAndUpIndicator(getString(R.string.create_youtube_live), R.drawable.btn_back);
                mLiveStreamPlatformLogo.setImageResource(R.drawable.youtube_live_logo);
                mLiveStreamPlatformLogo.setBackgroundColor(0xffdf3126);
                ((ImageView)findViewById(R.id.img_user_header)).setImageDrawable(getResources().getDrawable(R.drawable.youtube));
                break;
            case LIVE_PLATFORM_FACEBOOK:
                mLiveStreamStartBtn.setBackgroundResource(R.drawable.blue_btn_bg);
                mLiveStreamStartBtn.setTextColor(Color.WHITE);
                setActionBarMidtitleAndUpIndicator(getString(R.string.livestream_facebook), R.drawable.btn_back);
                mLiveStreamPlatformLogo.setImageResource(R.drawable.fb_live_logo);
                mLiveStreamPlatformLogo.setBackgroundColor(0xff385798);
                ((ImageView)findViewById(R.id.img_user_header)).setImageDrawable(getResources().getDrawable(R.drawable.facebook));
                break;
            case LIVE_PLATFORM_WEIBO:
                mLiveStreamStartBtn.setBackgroundResource(R.drawable.yellow_btn_bg);
                mLiveStreamStartBtn.setTextColor(Color.BLACK);
                setActionBarMidtitleAndUpIndicator(getString(R.string.livestream_weibo), R.drawable.btn_back);
                mLiveStreamPlatformLogo.setImageResource(R.drawable.wb_live_logo);
                mLiveStreamPlatformLogo.setBackgroundColor(0xffffde00);
                ((ImageView)findViewById(R.id.img_user_header)).setImageDrawable(getResources().getDrawable(R.drawable.weibo));
                // Weibo sign-in is driven from the start button, so the account row is disabled
                // here; onClick has no Weibo case for that row either.
                findViewById(R.id.view_livestream_account).setEnabled(false);

                break;
        }

        // Runs last because its YouTube and Facebook branches write into the account text views
        // that initView bound.
        initData();
    }

    /**
     * Routes taps from the start button and the three setting rows, all registered in initView.
     * The account row opens the YouTube chooser, or starts Facebook login only when the cloud user
     * is not already logged into Facebook.
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "onclick id: " + v.getId());
        switch (v.getId()) {
            case R.id.btn_start_livestream:
            doStartLiveStream();
            break;
            case R.id.view_livestream_privacy:
            doShowPrivacyDialog();
            break;
            case R.id.view_livestream_resolution:
            doShowResolutionDialog();
            break;
            case R.id.view_livestream_account:
                if (mLivePlatformType == LIVE_PLATFORM_YOUTUBE) {
                    doLoginYouTube();
                } else if (mLivePlatformType == LIVE_PLATFORM_FACEBOOK) {
                    if (!CloudConfig.curUser().isFBLogin()) doFacebookLiveLogin();
                }
                break;
            default:
            break;
        }
    }

    /**
     * Dispatched by mLivePlatformType rather than by request code, so on Facebook and Weibo every
     * result, whatever its code, is handed to that SDK's callback handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (mLivePlatformType) {
            case LIVE_PLATFORM_YOUTUBE:
                Log.d(TAG, "onActivityResult LIVE_PLATFORM_YOUTUBE");
                if (requestCode == YouTubeApi.REQUEST_LOGIN_YOUTUBE) {
                    // Any login result, including a cancelled one, clears the guard so the account
                    // row can open the chooser again.
                    mAutoLogin = false;
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Bundle extra = data.getExtras();
                        String accountName = extra.getString(AccountManager.KEY_ACCOUNT_NAME);
                        Log.d(TAG, "accountName:" + accountName);
                        YouTubeApi.saveGoogleAccount(accountName);
                        // The saved account is read back before it is shown; if no name comes
                        // back, the views keep their not-logged-in text.
                        if (YouTubeApi.getLoginAccountName() != null) {
                            mLiveStreamUserEmailTxt.setText(YouTubeApi.getLoginAccountName());
                            mLiveStreamUserNameTxt.setText(YouTubeApi.getLoginAccountNickname());
                            mLiveStreamUserEmailTxt.setVisibility(View.VISIBLE);

                        }

                    }
                }
                break;
            case LIVE_PLATFORM_FACEBOOK:
                Log.d(TAG, "onActivityResult LIVE_PLATFORM_FACEBOOK");
                // mFBCallbackManager exists here because initData calls initFacebookLive on the
                // Facebook platform; it passes the result to the FacebookCallback registered
                // there.
                mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
                // refresh the login status after a delay
                mHandler.removeMessages(MSG_LOGIN_STATUS_DELAY);
                mHandler.sendEmptyMessageDelayed(MSG_LOGIN_STATUS_DELAY, 2000);
                break;
            case LIVE_PLATFORM_WEIBO:
                // mSsoHandler is set by initWeiboLive; the null check covers a result arriving
                // without it.
                if (mSsoHandler != null) {
                    mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no other handler sees menu selections.
        return true;
    }

    /**
     * Leaving without a broadcast still returns RESULT_OK, so the caller tells the cases apart by
     * KEY_BROADCAST_LIVING, which is false here.
     */
    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        intent.putExtra(KEY_BROADCAST_LIVING, false);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Binds the views and builds the resolution and privacy pickers with their dialogs, the two
     * progress dialogs and the enable-live dialog. Each picker starts on its first entry, so 720p
     * and public are in effect until the user picks otherwise.
     */
    private void initView() {
        mLiveStreamUserNameTxt = (TextView)findViewById(R.id.txt_livestream_user_name);
        mLiveStreamUserEmailTxt = (TextView)findViewById(R.id.txt_livestream_user_email);
        mLiveStreamTitleEdit = (EditText)findViewById(R.id.edit_livestream_title);
        mLiveStreamResolutionTxt = (TextView)findViewById(R.id.txt_livestream_resolution);
        mLiveStreamPrivacyTxt = (TextView)findViewById(R.id.txt_livestream_privacy);
        mLiveStreamStartBtn = (Button)findViewById(R.id.btn_start_livestream);
        mLiveStreamStartBtn.setOnClickListener(this);

        mLiveStreamAccountView = findViewById(R.id.view_livestream_account);
        mLiveStreamAccountView.setOnClickListener(this);

        mLiveStreamResolutionView = findViewById(R.id.view_livestream_resolution);
        mLiveStreamResolutionView.setOnClickListener(this);

        mLiveStreamPrivacyView = findViewById(R.id.view_livestream_privacy);
        mLiveStreamPrivacyView.setOnClickListener(this);


        // init listview
        ListView listViewRes = new ListView(this);
        List<TextField> listRes = new ArrayList<TextField>();
        // value is the resolution name passed to YouTube, while width and height go to the camera
        // and to Weibo. Both entries are 2:1, 1440 / 720 = 2 and 1920 / 960 = 2, so the 1080p
        // entry is 960 rows high.
        listRes.add(new TextField("720p", "720p", 1440, 720));
        listRes.add(new TextField("1080p", "1080p", 1920, 960));
        mResolutionListAdapter = new TextListAdapter(listRes, this, listRes.get(0));
        mLiveStreamResolutionTxt.setText(listRes.get(0).description);
        listViewRes.setAdapter(mResolutionListAdapter);
        listViewRes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Making a row current redraws the check marks, mirrors the choice into the
                // summary text and closes the dialog.
                TextField n = (TextField)mResolutionListAdapter.getItem(position);
                mResolutionListAdapter.setCurrent(n);
                mLiveStreamResolutionTxt.setText(n.description);
                mLiveStreamResolutionDialog.dismiss();
            }
        });
        VPaiDialog.Builder builder = new VPaiDialog.Builder(this);
        builder.setTitle(R.string.video_resolution);
        builder.setView(listViewRes);
        mLiveStreamResolutionDialog = builder.create();


        ListView listViewPrivacy = new ListView(this);
        List<TextField> listPrivacy = new ArrayList<TextField>();
        // value is the key the platforms receive: YouTube gets it as the privacy setting and Weibo
        // maps "public" to 0 and anything else to 1, while the Facebook request does not read it.
        // The two-argument constructor leaves width and height at 0.
        listPrivacy.add(new TextField("public", getString(R.string.livestream_privacy_public)));
        listPrivacy.add(new TextField("private", getString(R.string.livestream_privacy_private)));
        mPrivacyListAdapter = new TextListAdapter(listPrivacy, this, listPrivacy.get(0));
        mLiveStreamPrivacyTxt.setText(listPrivacy.get(0).description);
        listViewPrivacy.setAdapter(mPrivacyListAdapter);
        listViewPrivacy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextField n = (TextField)mPrivacyListAdapter.getItem(position);
                mPrivacyListAdapter.setCurrent(n);
                mLiveStreamPrivacyTxt.setText(n.description);
                mLiveStreamPrivacyDialog.dismiss();
            }

        });
        VPaiDialog.Builder builderPrivacy = new VPaiDialog.Builder(this);
        builderPrivacy.setTitle(R.string.livestream_privacy);
        builderPrivacy.setView(listViewPrivacy);
        mLiveStreamPrivacyDialog = builderPrivacy.create();

        mLiveStreamProgressDialog = new ProgressDialog(this);
        mLiveStreamProgressDialog.setIndeterminate(true);
        mLiveStreamProgressDialog.setTitle(null);
        // Back and outside touches do not close it, so the positive button is the only way to
        // abort a running create or start.
        mLiveStreamProgressDialog.setCancelable(false);
        mLiveStreamProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mCanceled is set first so callbacks still in flight can stop their own
                        // follow-up. A platform broadcast is ended only when its id has already
                        // come back, but the camera is told to stop in every case, with a null id
                        // if none exists yet.
                        mCanceled = true;
                        if (mLiveStreamBroadcastId != null) {
                            switch (mLivePlatformType) {
                                case LIVE_PLATFORM_YOUTUBE:
                                    new StopLiveStreamEventAsyncTask().execute(mLiveStreamBroadcastId);
                                    break;
                                case LIVE_PLATFORM_FACEBOOK:
                                    FbLiveStopper.stop(mLiveStreamBroadcastId, null);
                                    break;
                                case LIVE_PLATFORM_WEIBO:
                                    WeiboLiveStopper.stop(mLiveStreamBroadcastId, CreateLiveStreamActivity.this, null);
                                    break;
                            }
                        }
                        sCameraControlView.stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
                            @Override
                            public void onMessageResult(String msg) {

                            }
                        });
                    }
                });

        // Kept apart from the create dialog so the reset-to-preview wait has no cancel button;
        // only the camera's stop reply or the timeout message closes it.
        mStatusProgressDialog = new ProgressDialog(this);
        mStatusProgressDialog.setIndeterminate(true);
        mStatusProgressDialog.setTitle(null);
        mStatusProgressDialog.setCancelable(false);

        VPaiDialog.Builder enableBuilder = new VPaiDialog.Builder(this);
        enableBuilder.setTitle(null);
        enableBuilder.setCancelable(false);
        enableBuilder.setMessage(getString(R.string.enable_live_stream));
        enableBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        enableBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Opens the YouTube features page in whatever app handles the URL, started as a
                // new task.
                Uri uri = Uri.parse("https://www.youtube.com/features");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        mEnableLiveFeaturesDialog =  enableBuilder.create();
        // non-Arabic layout: align the privacy label to the left
        if (!Util.isArLanguage(this)) {
            // The rules are added to the label's existing RelativeLayout params, so the label must
            // sit directly in a RelativeLayout; for Arabic the layout's own rules stay as they
            // are.
            TextView privacyLabel = (TextView) findViewById(R.id.id_livestream_privacy);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) privacyLabel.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.LEFT_OF, R.id.txt_livestream_privacy);
            privacyLabel.setLayoutParams(params);
        }
    }

    /**
     * YouTube account selection needs GET_ACCOUNTS, so doStartLiveStream checks this before any
     * login.
     */
    private boolean hasYouTubeLivePermissions() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED);
    }

    private void requestYouTubeLivePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.GET_ACCOUNTS},
                REQUEST_CODE_YT_LIVE_PERMISSION);
    }

    /**
     * Sets up each platform's sign-in state. For YouTube a signed-in account is shown at once;
     * otherwise, 500 ms later, the Google account chooser opens and a LiveLoginRequestEvent is
     * posted on the default EventBus. Facebook and Weibo hand off to their own init methods.
     */
    private void initData() {
        switch(mLivePlatformType) {
            case LIVE_PLATFORM_YOUTUBE:
                if (YouTubeApi.checkLogin()) {
                    mLiveStreamUserEmailTxt.setText(YouTubeApi.getLoginAccountName());
                    mLiveStreamUserNameTxt.setText(YouTubeApi.getLoginAccountNickname());
                    mLiveStreamUserEmailTxt.setVisibility(View.VISIBLE);
                } else {
                    mLiveStreamUserNameTxt.setText(getString(R.string.livestream_err_not_login));
                    mLiveStreamUserEmailTxt.setText(null);
                    mLiveStreamUserEmailTxt.setVisibility(View.GONE);
                }
                if (false == YouTubeApi.checkLogin()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAutoLogin = true;
                            YouTubeApi.showLoginGoogleUi(CreateLiveStreamActivity.this); // login YouTube by Google Account
                            org.greenrobot.eventbus.EventBus.getDefault().post(new LiveLoginRequestEvent());
                        }
                    }, 500);
                }
                break;
            case LIVE_PLATFORM_FACEBOOK:
                initFacebookLive();
                break;
            case LIVE_PLATFORM_WEIBO:
                initWeiboLive();
                break;
        }
    }

    /**
     * Replaces the action bar title with a centred white TextView whose size comes from
     * R.dimen.title_size in pixels. The custom up indicator is only set on API 18 (JELLY_BEAN_MR2)
     * and newer, so older versions keep the default arrow; with no action bar nothing happens.
     */
    private void setActionBarMidtitleAndUpIndicator(String midTitle, int upIndicatorResId) {

        final ActionBar actionBar = this.getActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            actionBar.setHomeAsUpIndicator(upIndicatorResId);
        }

        actionBar.setTitle(null);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        TextView textView = new TextView(this);
        textView.setText(midTitle);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.title_size));
        actionBar.setCustomView(textView,new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        actionBar.setDisplayShowCustomEnabled(true);
    }

    // Log into YouTube
    private void doLoginYouTube() {
        // Opens the chooser only when none is pending; onActivityResult clears mAutoLogin when the
        // chooser returns.
        if (!mAutoLogin) {
            mAutoLogin = true;
            YouTubeApi.showLoginGoogleUi(this); // login YouTube by Google Account
            org.greenrobot.eventbus.EventBus.getDefault().post(new LiveLoginRequestEvent());
        }
    }

    /**
     * Runs the Facebook login through LiveLoginManager. On a login response it stores under
     * "isWeiXinLoginAndFacebookLiveLogin" whether the cloud user reports isWXLogin or isLINELogin,
     * then refreshes the account views; a logout only refreshes them.
     */
    private void doFacebookLiveLogin() {
        LiveLoginManager.getManager(this, mHandler).doFacebookLiveLogin(new LiveLoginManager.LiveLoginCallback() {
            @Override
            public void onLiveLoginResponse(Object object) {
                if (CloudConfig.curUser().isWXLogin() || CloudConfig.curUser().isLINELogin()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CreateLiveStreamActivity.this).edit();
                    editor.putBoolean("isWeiXinLoginAndFacebookLiveLogin", true);
                    // commit writes the flag synchronously, so it is stored before the views are
                    // refreshed.
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CreateLiveStreamActivity.this).edit();
                    editor.putBoolean("isWeiXinLoginAndFacebookLiveLogin", false);
                    editor.commit();
                }
                refreshFacebookLiveStatus();
            }

            @Override
            public void onLiveLogoutResponse() {
                refreshFacebookLiveStatus();
            }
        });
    }

    private void doShowPrivacyDialog() {
        // The isShowing check keeps a repeat tap from calling show again on a dialog that is
        // already open.
        if (!mLiveStreamPrivacyDialog.isShowing()) {
            mLiveStreamPrivacyDialog.show();
        }
    }

    private void doShowResolutionDialog() {
        if (!mLiveStreamResolutionDialog.isShowing()) {
            mLiveStreamResolutionDialog.show();
        }
    }

    /**
     * Each call advances one step of the platform's checklist and returns. Facebook checks a
     * non-empty title, then a read login, then the publish permission, then creates; YouTube
     * checks GET_ACCOUNTS, then login, then a non-empty title, then creates. A step that opens a
     * login or permission screen does not go on by itself, so creation needs a later call that
     * finds every step met; StartLiveEventTask also calls this after a failed YouTube start.
     */
    private void doStartLiveStream() {
        // Cleared on every attempt so a cancel from an earlier attempt does not abort this one.
        mCanceled = false;
        switch (mLivePlatformType) {
            case LIVE_PLATFORM_FACEBOOK:
                String fbStreamTitle = mLiveStreamTitleEdit.getText().toString();
                // trim() makes a title of only spaces count as empty; the untrimmed text is what
                // gets sent.
                if (fbStreamTitle.trim().isEmpty()) {
                    showMsg2Ui(getString(R.string.live_err_title_not_empty));
                } else {
                    if (!isFBLogined()) {
                        Log.d(TAG, "request login permision on Facebook");
                        requestFBLogin();
                    } else if (!checkFBLivePermission()) {
                        Log.d(TAG, "request live publish_action permission on Facebook");
                        requestFBLivePermission();
                    } else {
                        createFBLiveAsync(fbStreamTitle);
                    }
                }
                break;
            case LIVE_PLATFORM_YOUTUBE:
                if (!hasYouTubeLivePermissions()) {
                    requestYouTubeLivePermission();
                } else if (!YouTubeApi.checkLogin()) {
                    YouTubeApi.showLoginGoogleUi(this); // login YouTube by Google Account
                    org.greenrobot.eventbus.EventBus.getDefault().post(new LiveLoginRequestEvent());
                } else {
                    String streamTitle = mLiveStreamTitleEdit.getText().toString();
                    // The adapters' value strings, such as "720p" and "public", are what the
                    // YouTube call receives, not the texts shown in the pickers.
                    String streamResolution = mResolutionListAdapter.getCurrent().value;
                    String streamPrivacy = mPrivacyListAdapter.getCurrent().value;
                    if (streamTitle.trim().isEmpty()) {
                        VPaiApplication.showToast(R.string.live_err_title_not_empty);
                    } else {
                        new CreateLiveEventTask().execute(streamTitle, streamResolution, streamPrivacy);
                    }
                }
                break;
            case LIVE_PLATFORM_WEIBO:
                final String streamTitle = mLiveStreamTitleEdit.getText().toString();
                if (streamTitle.trim().isEmpty()) {
                    showMsg2Ui(getString(R.string.live_err_title_not_empty));
                } else {
                    // When Weibo is not authorised yet, authorisation runs first and creation
                    // carries on from WBRequestWBUserInfoOk once the user info arrives; cancel and
                    // failure only log, so the user must tap start again.
                    if (WBManager.getInstance(this).checkIsAuthorizeWB()) {
                        createWBLiveAsync(streamTitle);
                    } else {
                        WBManager.getInstance(this).authorizeWB(new WBManager.WBRequestCallback() {
                            @Override
                            public void WBRequestOk() {
                                Log.d(TAG, "WBRequestOk: ");
                            }

                            @Override
                            public void WBRequestWBUserInfoOk(WBUserInfo wbUserInfo) {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new LiveLoginRequestEvent());
                                createWBLiveAsync(streamTitle);
                            }

                            @Override
                            public void WBRequestCancel() {
                                Log.d(TAG, "WBRequestCancel: ");
                            }

                            @Override
                            public void WBRequestFail() {
                                Log.d(TAG, "WBRequestFail: ");
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Shows the Facebook profile name in the email view and hides the name view, or else the
     * not-logged-in text in the name view. It returns the cloud login flag even when no profile
     * name is available, so a true result can still leave the not-logged-in text on screen.
     */
    private boolean refreshFacebookLiveStatus() {
        String userName = null;
        boolean isFbLogined = CloudConfig.curUser().isFBLogin();
        if (isFbLogined && Profile.getCurrentProfile() != null) userName = Profile.getCurrentProfile().getName();
        if (isFbLogined && !TextUtils.isEmpty(userName)) {
            mLiveStreamUserNameTxt.setText(null);
            mLiveStreamUserNameTxt.setVisibility(View.GONE);
            mLiveStreamUserEmailTxt.setText(userName);
            mLiveStreamUserEmailTxt.setVisibility(View.VISIBLE);
        } else {
            mLiveStreamUserEmailTxt.setText(null);
            mLiveStreamUserEmailTxt.setVisibility(View.GONE);
            mLiveStreamUserNameTxt.setText(R.string.livestream_err_not_login);
            mLiveStreamUserNameTxt.setVisibility(View.VISIBLE);
        }

        return isFbLogined;
    }

    /**
     * Creates the callback manager that onActivityResult feeds and registers the login callback on
     * the shared LoginManager, then starts a login at once if the cloud user is not logged into
     * Facebook. On success the result is also posted as a CloudView.LoginFBLiveEvent on the
     * default EventBus.
     */
    private void initFacebookLive() {
        mFBCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFBCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "onSuccess");
                AccessToken token = loginResult.getAccessToken();
                Log.d(TAG, "onSuccess DeniedPermissions:" + loginResult.getRecentlyDeniedPermissions());
                Log.d(TAG, "onSuccess RecentlyGrantedPermissions:" + loginResult.getRecentlyGrantedPermissions());
                Log.d(TAG, "getPermissions=" + token.getPermissions());
                refreshFacebookLiveStatus();
                org.greenrobot.eventbus.EventBus.getDefault().post(new CloudView.LoginFBLiveEvent(loginResult));
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel");
                // The message appears only when a valid token exists but lacks publish_actions; a
                // cancel with no valid token shows nothing.
                if (isFBLogined() && !checkFBLivePermission()) {
                    showMsg2Ui("Facebook livestream is testing. It is not public for users");
                }
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "onError" + exception.getMessage());
                showMsg2Ui(getString(R.string.livestream_failed));
            }
        });

        if (!refreshFacebookLiveStatus())
            doFacebookLiveLogin();
    }

    private void initWeiboLive() { mSsoHandler = WBManager.getInstance(this).getSsoHandler(); }

    /**
     * Stricter than the cloud flag used by refreshFacebookLiveStatus: it needs a current token
     * that has not expired and carries a user id.
     */
    private boolean isFBLogined() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired() && token.getUserId() != null;
    }
    /**
     * Scans the token's granted permissions for FB_LIVE_PERMISSION; a null or expired token, or a
     * null permission set, gives false.
     */
    private boolean checkFBLivePermission() {
        boolean canLive = false;

        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()){
            Log.d(TAG, "token " + token);
            return canLive;
        }
        Set<String> permissions = token.getPermissions();
        Log.d(TAG, "permissions: " + permissions);

        if (permissions != null) {
            for (String p : permissions) {
                if (p.equalsIgnoreCase(FB_LIVE_PERMISSION)) {
                    canLive = true;
                    break;
                }
            }
        }

        return  canLive;
    }

    /**
     * Asks only for public_profile; the publish permission is requested through the SDK's separate
     * publish call, requestFBLivePermission, on a later tap.
     */
    private void requestFBLogin() {
        String[] permissions = new String[]{"public_profile"};
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permissions));
    }

    private void requestFBLivePermission() {
        String[] permissions = new String[]{FB_LIVE_PERMISSION};
        LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(permissions));
    }

    /**
     * Posts to the UI thread, so SDK and device callbacks can call it from any thread. It replaces
     * the shared progress dialog's message and shows it if hidden, and does nothing while the
     * activity is finishing; the Weibo path uses it too.
     */
    private void showFBLiveTip2Ui(final String tip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mLiveStreamProgressDialog.setMessage(tip);
                    if (!mLiveStreamProgressDialog.isShowing()) {
                        mLiveStreamProgressDialog.show();
                    }
                }
            }
        });
    }

    private void closeFBLiveTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (mLiveStreamProgressDialog.isShowing()) mLiveStreamProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Posts through mHandler so a toast can be requested from a callback thread.
     */
    private void showMsg2Ui(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                VPaiApplication.toastHelper.show(msg);
            }
        });
    }

    /**
     * POSTs a live video to the Graph API edge /{user id}/live_videos with the current token, then
     * hands the returned stream_url to the camera. The privacy is always EVERYONE, the video
     * starts at once (LIVE_NOW), is saved afterwards and is flagged as spherical, and the privacy
     * picked in the dialog is not read. Width and height come from the resolution picker, for
     * example 1440 × 720.
     */
    private void createFBLiveAsync(final String liveTitle) {
        final TextField n = mResolutionListAdapter.getCurrent();
        final int liveWidth = n.width, liveHeight = n.height;

        final Bundle params = new Bundle();
        params.putString("title", liveTitle);
        params.putString("description", liveTitle);
        params.putString("privacy", "{\"value\":\"EVERYONE\"}");
        params.putBoolean("save_vod", true);
        params.putString("status", "LIVE_NOW");
        params.putString("stream_type", "REGULAR");
        params.putBoolean("is_spherical", true);

        // Relies on isFBLogined having passed in doStartLiveStream, since the current token is
        // dereferenced without a check.
        String userId = AccessToken.getCurrentAccessToken().getUserId();
        showFBLiveTip2Ui(getString(R.string.livestream_creating));
        mLiveStreamBroadcastId = null;
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/" + userId + "/live_videos", params, HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // the response body carries the stream key, log only the error part
                        Log.d(TAG, "start GraphResponse error: " + response.getError());
                        // A cancel during the request ends here, before the camera is started.
                        if (mCanceled) {
                            if (mLiveStreamBroadcastId != null) FbLiveStopper.stop(mLiveStreamBroadcastId, null);
                            return;
                        }

                        JSONObject rsp = response.getJSONObject();

                        // Without a JSON body there is nothing to stream to, so the dialog closes
                        // and the create-failed toast shows.
                        if (rsp == null) {
                            closeFBLiveTip();
                            showMsg2Ui(getString(R.string.livestream_create_failed));
                            return;
                        }

                        final String streamId = rsp.optString("id", null);
                        final String streamUrl = rsp.optString("stream_url", null);
                        // Both the video id and the push URL are required. If either is missing,
                        // the dismiss and the show are posted in that order, so the dialog ends up
                        // open again with the failure text.
                        if (streamId == null || streamUrl == null) {
                            Log.e(TAG, "streamId=" + streamId + ", hasStreamUrl=" + (streamUrl != null));
                            closeFBLiveTip();
                            showFBLiveTip2Ui(getString(R.string.livestream_failed));
                            return;
                        }

                        Log.d(TAG, "GraphRequest onCompleted: " + ("streamId: " + streamId));
                        mLiveStreamScheduledTimeMs = System.currentTimeMillis();
                        mLiveStreamBroadcastId = streamId;
                        mLiveStreamBroadcastTitle = liveTitle;
                        showFBLiveTip2Ui(getString(R.string.livestream_preparing));


                        // Any push the camera is still running is stopped before the new status
                        // callback and start command are sent.
                        sCameraControlView.stopLiveStream(null, null);
                        // State 1 counts as live and returns the result; 0 only closes the dialog;
                        // any other value is a failure that keeps the user on this screen. This
                        // callback and the device reply below can each finish the activity on
                        // success.
                        sCameraControlView.setOnLiveStreamStatusCallback(new CameraControlView.OnLiveStreamStatusCallback() {
                            @Override
                            public void onLiveStreamStatusChanged(int state) {
                                Log.d(TAG, "onLiveStreamStatusChanged status: " + state);
                                closeFBLiveTip();
                                if (state == 1) {
                                    VPaiApplication.toastHelper.show(R.string.livestream_successfully, Toast.LENGTH_LONG);
                                    Intent data = getIntent();
                                    data.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
                                    data.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
                                    data.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
                                    data.putExtra(KEY_BROADCAST_WATCH_URL, streamUrl);
                                    data.putExtra(KEY_BROADCAST_LIVING, true);
                                    data.putExtra(KEY_BROADCAST_TYPE, LIVE_PLATFORM_FACEBOOK);
                                    setResult(RESULT_OK, data);
                                    finish();
                                } else if (state != 0) {
                                    mLiveStreamProgressDialog.dismiss();
                                    VPaiApplication.toastHelper.show(R.string.livestream_failed, Toast.LENGTH_LONG);
                                }
                            }
                        });

                        // The camera's reply is a JSON object with a ret field: 0 is success,
                        // while any other value, a missing ret (read as -1) or a reply that is not
                        // JSON is a failure.
                        sCameraControlView.startLiveStream(streamUrl, streamId, liveWidth, liveHeight, mLiveStreamBroadcastTitle,
                                mLiveStreamScheduledTimeMs, new DeviceMessage.DeviceMessageCallback() {
                                    @Override
                                    public void onMessageResult(String msg) {
                                        closeFBLiveTip();
                                        // A cancel that came while the camera was starting ends
                                        // both the Facebook video and the camera's push.
                                        if (mCanceled) {
                                            if (mLiveStreamBroadcastId != null) {
                                                FbLiveStopper.stop(mLiveStreamBroadcastId, null);
                                            }
                                            sCameraControlView.stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
                                                @Override
                                                public void onMessageResult(String msg) {

                                                }
                                            });
                                            return;
                                        }

                                        try {
                                            JSONObject obj = new JSONObject(msg);
                                            int ret = obj.optInt("ret", -1);
                                            if (ret != 0) {
                                                mLiveStreamProgressDialog.dismiss();
                                                VPaiApplication.toastHelper.show(R.string.livestream_failed, Toast.LENGTH_LONG);
                                            } else {
                                                VPaiApplication.toastHelper.show(R.string.livestream_successfully, Toast.LENGTH_LONG);
                                                Intent data = getIntent();
                                                data.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
                                                data.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
                                                data.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
                                                data.putExtra(KEY_BROADCAST_WATCH_URL, streamUrl);
                                                data.putExtra(KEY_BROADCAST_LIVING, true);
                                                data.putExtra(KEY_BROADCAST_TYPE, LIVE_PLATFORM_FACEBOOK);
                                                setResult(RESULT_OK, data);
                                                finish();
                                            }
                                        } catch (JSONException e) {
                                            Log.w(TAG, "startLiveStream onMessage bad json: message = " + e.getMessage());
                                            mLiveStreamProgressDialog.dismiss();
                                            VPaiApplication.toastHelper.show(R.string.livestream_failed, Toast.LENGTH_LONG);
                                        }
                                    }
                                });
                    }
                });
        request.executeAsync();
    }

    /**
     * Creates a Weibo live room through CreateLiveApi, then hands the returned URL to the camera
     * in the same way as the Facebook path, watched by a 60 s timer whose expiry only changes the
     * dialog text. The room gets the picked width and height, is marked panoramic, and gets
     * privacy "0" for the public choice and "1" otherwise. The returned id, room id and URL are
     * stored in static fields of Config.
     */
    private void createWBLiveAsync(final String liveTitle) {
        // The timer runs for 60000 ms, and the 500 ms ticks do nothing. It is cancelled by the
        // status callback, by the device reply, by a failed or cancelled create or by a Weibo
        // exception.
        final CountDownTimer timer = new CountDownTimer(60000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Only replaces the dialog text; the create request and the camera start carry on.
                showFBLiveTip2Ui(getString(R.string.livestream_out_of_time));
            }
        };
        timer.start();
        final TextField n = mResolutionListAdapter.getCurrent();
        final int liveWidth = n.width, liveHeight = n.height;
        mCreateApi = new CreateLiveApi(this.getApplicationContext(), "YOUR_WEIBO_APP_KEY", AccessTokenKeeper.readAccessToken(this));
        mCreateApi.setActivity(this);

        mCreateApi.setTitle(liveTitle);
        mCreateApi.setSummary(liveTitle);
        // Width and height are passed as decimal strings, for example "1440" and "720" for the
        // 720p choice.
        mCreateApi.setHeight(liveHeight + "");
        mCreateApi.setWidth(liveWidth + "");
        mCreateApi.setPanoramic("1");

        if("public".equals(mPrivacyListAdapter.getCurrent().value)) {
            mCreateApi.setPrivacy("0");
        } else {
            mCreateApi.setPrivacy("1");
        }


        showFBLiveTip2Ui(getString(R.string.livestream_creating));
        // Cleared first so a cancel during the request finds no id to stop.
        mLiveStreamBroadcastId = null;
        mCreateApi.createLive(new RequestListener() {
            @Override
            public void onComplete(String response) {
                // the response carries the push url, so it is not logged
                Log.d(TAG, "weibo live create response received");
                if (mCanceled) {
                    timer.cancel();
                    if (mLiveStreamBroadcastId != null) {
                        WeiboLiveStopper.stop(mLiveStreamBroadcastId, CreateLiveStreamActivity.this, null);
                    }
                    return;
                }

                try {
                    JSONObject obj = new JSONObject(response);
                    // A response with an error field is a failure; the timer stops and the dialog
                    // stays open with the failure text.
                    if(obj.has("error")) {
                        timer.cancel();
                        showFBLiveTip2Ui(getString(R.string.livestream_failed));
                        return;
                    }
                    // A missing id or room_id falls back to a single space. The id becomes
                    // mLiveStreamBroadcastId, which the cancel and stop calls use.
                    Config.weiboLiveId = obj.optString("id", " ");
                    Config.weiboRoomId = obj.optString("room_id", " ");
                    Config.weiboLiveUrl = obj.optString("url");
                } catch (Exception ex) {
                    timer.cancel();
                    Log.d(TAG, ex.getMessage());
                    showFBLiveTip2Ui(getString(R.string.livestream_failed));
                    return;
                }

                mLiveStreamScheduledTimeMs = System.currentTimeMillis();
                mLiveStreamBroadcastId = Config.weiboLiveId;
                mLiveStreamBroadcastTitle = liveTitle;
                showFBLiveTip2Ui(getString(R.string.livestream_preparing));

                // Same order as the Facebook path: stop any running push, install the status
                // callback, then start. Both callbacks cancel the timer first, so the timeout text
                // cannot replace a result.
                sCameraControlView.stopLiveStream(null, null);
                sCameraControlView.setOnLiveStreamStatusCallback(new CameraControlView.OnLiveStreamStatusCallback() {
                    @Override
                    public void onLiveStreamStatusChanged(int state) {
                        timer.cancel();
                        Log.d(TAG, "onLiveStreamStatusChanged status: " + state);
                        closeFBLiveTip();
                        if (state == 1) {
                            VPaiApplication.toastHelper.show(R.string.livestream_successfully, Toast.LENGTH_LONG);
                            Intent data = getIntent();
                            data.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
                            data.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
                            data.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
                            data.putExtra(KEY_BROADCAST_WATCH_URL, Config.weiboLiveUrl);
                            data.putExtra(KEY_BROADCAST_LIVING, true);
                            data.putExtra(KEY_BROADCAST_TYPE, LIVE_PLATFORM_WEIBO);
                            setResult(RESULT_OK, data);
                            finish();
                        } else if (state != 0) {
                            mLiveStreamProgressDialog.dismiss();
                            VPaiApplication.toastHelper.show(R.string.livestream_failed, Toast.LENGTH_LONG);
                        }
                    }
                });

                sCameraControlView.startLiveStream(Config.weiboLiveUrl, Config.weiboLiveId, liveWidth, liveHeight, mLiveStreamBroadcastTitle,
                        mLiveStreamScheduledTimeMs, new DeviceMessage.DeviceMessageCallback() {
                            @Override
                            public void onMessageResult(String msg) {
                                timer.cancel();
                                closeFBLiveTip();
                                if (mCanceled) {
                                    if (mLiveStreamBroadcastId != null) {
                                        WeiboLiveStopper.stop(mLiveStreamBroadcastId, CreateLiveStreamActivity.this, null);
                                    }
                                    sCameraControlView.stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
                                        @Override
                                        public void onMessageResult(String msg) {

                                        }
                                    });


                                    return;
                                }

                                try {
                                    JSONObject obj = new JSONObject(msg);
                                    int ret = obj.optInt("ret", -1);
                                    if (ret != 0) {
                                        mLiveStreamProgressDialog.dismiss();
                                        VPaiApplication.toastHelper.show(R.string.livestream_failed, Toast.LENGTH_LONG);
                                    } else {
                                        // Unlike the status callback, this success branch finishes
                                        // without the success toast.
                                        Intent data = getIntent();
                                        data.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
                                        data.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
                                        data.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
                                        data.putExtra(KEY_BROADCAST_WATCH_URL, Config.weiboLiveUrl);
                                        data.putExtra(KEY_BROADCAST_LIVING, true);
                                        data.putExtra(KEY_BROADCAST_TYPE, LIVE_PLATFORM_WEIBO);
                                        setResult(RESULT_OK, data);
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    Log.w(TAG, "startLiveStream onMessage bad json: message = " + e.getMessage());
                                    mLiveStreamProgressDialog.dismiss();
                                    VPaiApplication.toastHelper.show(R.string.livestream_failed, Toast.LENGTH_LONG);
                                }
                            }
                        });
            }

            @Override
            public void onWeiboException(WeiboException e) {
                timer.cancel();
                showFBLiveTip2Ui(CreateLiveStreamActivity.this.getString(R.string.livestream_create_failed));
                Log.d(TAG, e.getMessage());
                Log.d(TAG, e.getStackTrace().toString());
                e.printStackTrace();
            }
        });
    }
    /**
     * Cached child views of one picker row, stored as the row's tag by TextListAdapter.getView.
     */
    public class TextViewHolder {
        TextView txt;
        CheckBox check;
    }

    /**
     * One picker entry: value is the key passed on to the platforms, description the text shown,
     * and width and height the camera frame size, 0 for entries that have none.
     */
    public class TextField {
        String value;
        String description;
        int width, height;

        public TextField() {
            super();
        }

        public TextField(String value, String desc, int w, int h) {
            this.value = value;
            this.description = desc;
            this.width = w;
            this.height = h;
        }

        public TextField(String value, String desc) {
            this(value, desc, 0, 0);
        }
    }

    /**
     * Adapter for the single-choice pickers. mCurrent is the chosen entry, which getView marks
     * with a check and the start paths read through getCurrent; entries are matched by
     * description, so two entries with equal descriptions would both show a check.
     */
    public class TextListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private List<TextField> mList;
        private Context mContext;
        private TextField mCurrent;

        /**
         * cur must not be null, because getView reads its description for every row.
         */
        TextListAdapter(List<TextField> l, Context c, TextField cur) {
            mList = l;
            mContext = c;
            mCurrent = cur;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * notifyDataSetChanged redraws the visible rows so the check mark moves at once.
         */
        public void setCurrent( TextField n) {
            mCurrent = n;
            notifyDataSetChanged();
        }

        public TextField getCurrent() {
            return mCurrent;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, as the lists do not change after initView.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            TextField i = mList.get(position);
            if (v == null ) {
                // Inflated with no parent, so the root layout parameters in the XML are not
                // applied and the list supplies defaults.
                v = mInflater.inflate(R.layout.text_list_item, null);
            }
            TextViewHolder h = (TextViewHolder)v.getTag();
            if (h == null) {
                h = new TextViewHolder();
                h.txt = (TextView)v.findViewById(R.id.txt);
                // The check box id comes from the Facebook SDK's resource class, so text_list_item
                // must contain a view with that id.
                h.check = (CheckBox)v.findViewById(com.facebook.R.id.checkbox);
                v.setTag(h);
            }
            h.txt.setText(i.description);
            h.check.setChecked(i.description.equals(mCurrent.description));
            return v;
        }

    }

    /**
     * Second YouTube step, run once the camera reports state 1: calls YouTubeApi.startEvent for
     * the broadcast, then schedules the first status poll 5000 ms later. On failure or after a
     * cancel it stops the camera and shows the reset-to-preview wait, and only on failure it calls
     * doStartLiveStream again, which creates a fresh event.
     */
    private class StartLiveEventTask extends AsyncTask<String, Void, Boolean> {

        String broadcastId = null;

        @Override
        protected void onPreExecute() {
            // Only the message changes; the dialog is already open from CreateLiveEventTask.
            mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_upcoming));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            broadcastId = params[0];
            boolean res = true;
            try {
                Log.d(TAG, "jdoe StartLiveEventTask liveBroadcastId: " + broadcastId);
                YouTubeApi.startEvent(broadcastId);
            } catch (Exception e) {
                Log.d(TAG, "jdoe IOException");
                Log.d(TAG, e.toString());
                res = false;
            }

            return res;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // A successful start after a cancel also takes the else branch, so the camera is
            // stopped but no retry runs.
            if (res && !mCanceled) {
                Log.d(TAG, "jdoe UpdateLiveEventTask liveBroadcastId: " + broadcastId);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new GetLiveStatusEventTask().execute(broadcastId);
                    }
                }, Retry_getstatus_TIMEOUT);
            } else {
                Log.d(TAG, "jdoe onPostExecute result: " + res + " mCanceled:" + mCanceled);
                mLiveStreamProgressDialog.dismiss();
                // Kept so the camera stop below names this broadcast.
                mLiveStreamBroadcastId = broadcastId;
                sCameraControlView.stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {

                    @Override
                    public void onMessageResult(String msg) {
                        // Posting through mHandler runs the dismiss and the timeout removal on the
                        // main thread, whatever thread delivers the reply.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.removeMessages(MSG_CMD_STOP_LIVE_TIMEOUT);
                                if (mStatusProgressDialog.isShowing()) mStatusProgressDialog.dismiss();
                            }
                        });
                    }
                });
                // Only a failed start retries, and the retry runs at once, reusing the shared
                // progress dialog.
                if (!res) {
                    VPaiApplication.toastHelper.show(R.string.livestream_failed_and_retry, Toast.LENGTH_LONG);
                }
                mStatusProgressDialog.setMessage(getString(R.string.reset_to_preview));
                // The status dialog is shown only while the activity window has focus, but the
                // timeout below is armed either way.
                if (!mStatusProgressDialog.isShowing() && CreateLiveStreamActivity.this.hasWindowFocus()) {
                    mStatusProgressDialog.show();
                }

                // removeMessages first leaves at most one timeout pending even if an earlier stop
                // armed one.
                mHandler.removeMessages(MSG_CMD_STOP_LIVE_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_CMD_STOP_LIVE_TIMEOUT, MSG_TIMEOUT);

                // retry
                if (!res) doStartLiveStream();
            }
        }

    }

    /**
     * First YouTube step: creates the event scheduled 5000 ms ahead, reads the upcoming and active
     * events to find its ingestion address, then starts the camera and waits for state 1 to run
     * StartLiveEventTask. Failures are sorted into flags in the background and acted on in
     * onPostExecute in this order: authorisation needed, live streaming not enabled or blocked,
     * insufficient live permissions, any other error.
     */
    private class CreateLiveEventTask extends AsyncTask<String, Void, List<EventData>> {
        private boolean isUnknownException = false;
        private boolean isNeedLivePermission = false;
        private boolean insufficientLivePermissions = false;
        private String liveBroadcastId;
        private Intent userRecoverableAuthIOExceptionIntent;

        @Override
        protected void onPreExecute() {
            mLiveStreamBroadcastId = null;
            // Skipped while finishing; otherwise the dialog shows the creating text for the whole
            // request.
            if (!isFinishing()) {
                mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_creating));
                mLiveStreamProgressDialog.show();
            }
        }

        @Override
        protected List<EventData> doInBackground(String... params) {
            String streamTitle = params[0];
            String streamResolution = params[1];
            String streamPrivacy = params[2];

            mLiveStreamBroadcastTitle = streamTitle;
            try {
                Log.d(TAG, "CreateLiveEventTask streamTitle:" + streamTitle + ", streamResolution:" + streamResolution + ", streamPrivacy:" + streamPrivacy);
                // For example, created at 10000000 ms the event is scheduled for 10005000 ms; the
                // same value goes to the camera and back to the caller.
                mLiveStreamScheduledTimeMs = System.currentTimeMillis() + 5000;
                liveBroadcastId = YouTubeApi.createLiveEvent(streamTitle, streamResolution, streamPrivacy, mLiveStreamScheduledTimeMs);
                // Stored before the list call, so a cancel from here on can end the event even if
                // the lookup then fails.
                mLiveStreamBroadcastId = liveBroadcastId;
                return YouTubeApi.getUpcomingAndActiveEvents();
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                // The intent lets the user grant access, and onPostExecute launches it.
                userRecoverableAuthIOExceptionIntent = e.getIntent();
                Log.d(TAG, "CreateLiveEventTask UserRecoverableAuthIOException: " + e.getMessage() + ", intent:" + e.getIntent());
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                Log.e(TAG, "GoogleJsonResponseException: ", e);
                isUnknownException = true;
                // Only the first error entry's reason is checked. For example, reason
                // "livePermissionBlocked" sets isNeedLivePermission and clears isUnknownException,
                // so the enable-live dialog shows instead of the generic failure, while an
                // unrecognised reason leaves isUnknownException true.
                if (e != null && e.getDetails() != null) {
                    GoogleJsonError err = e.getDetails();
                    if (err.getErrors() != null && err.getErrors().size() > 0) {
                        GoogleJsonError.ErrorInfo errInfo = err.getErrors().get(0);
                        if (errInfo != null) {
                            String reason = errInfo.getReason();
                            if (reason != null) {
                                if (reason.equalsIgnoreCase("liveStreamingNotEnabled") || reason.equalsIgnoreCase("livePermissionBlocked")) {
                                    isNeedLivePermission = true;
                                    isUnknownException = false;
                                } else if (reason.equalsIgnoreCase("insufficientLivePermissions")) {
                                    insufficientLivePermissions = true;
                                    isUnknownException = false;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                isUnknownException = true;
                Log.d(TAG, "CreateLiveEventTask IOException: ", e);
                e.printStackTrace();
            } catch (Exception e) {
                isUnknownException = true;
                e.printStackTrace();
                Log.d(TAG, "CreateLiveEventTask Exception: ", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<EventData> result) {
            // A cancel after the request returns drops every outcome here; the cancel button has
            // already ended the event if its id was known.
            if (mCanceled) {
                return;
            }

            if (userRecoverableAuthIOExceptionIntent != null) {
                mLiveStreamProgressDialog.dismiss();
                // The dialog is dismissed before the authorisation screen is launched.
                startActivityForResult(userRecoverableAuthIOExceptionIntent, YouTubeApi.REQUEST_YOUTUBE_AUTHORIZATION);
            } else if (isNeedLivePermission) {
                mLiveStreamProgressDialog.dismiss();
                if (!isFinishing() && !mEnableLiveFeaturesDialog.isShowing())
                    mEnableLiveFeaturesDialog.show();
            } else if (insufficientLivePermissions) {
                mLiveStreamProgressDialog.dismiss();
                VPaiApplication.toastHelper.show(R.string.livestream_failed, Toast.LENGTH_LONG);
            } else if (isUnknownException) {
                mLiveStreamProgressDialog.dismiss();
                VPaiApplication.toastHelper.show(R.string.livestream_create_failed, Toast.LENGTH_LONG);
            } else {
                TextField n = mResolutionListAdapter.getCurrent();
                String streamUrl = null;
                if (result != null) {
                    for (EventData event : result) {
                        // The new id is matched against the listed events; if the list does not
                        // contain it, no push address is found and the attempt fails.
                        if (liveBroadcastId != null && liveBroadcastId.equals(event.getId())) {
                            streamUrl = event.getIngestionAddress();
                            Log.d(TAG, "id: " + liveBroadcastId + ", streamUrl found");
                            break;
                        }
                    }

                    if (streamUrl == null) {
                        mLiveStreamProgressDialog.dismiss();
                        VPaiApplication.toastHelper.show(R.string.livestream_failed, Toast.LENGTH_LONG);
                        return;
                    }

                    if (!mCanceled) {
                        mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_preparing));
                        // Any push the camera is still running is stopped before the status
                        // callback and the start command are sent.
                        sCameraControlView.stopLiveStream(null, null);
                        sCameraControlView.setOnLiveStreamStatusCallback(new CameraControlView.OnLiveStreamStatusCallback() {

                            @Override
                            public void onLiveStreamStatusChanged(int state) {
                                Log.d(TAG, "onLiveStreamStatusChanged status: " + state);

                                // State 1 posts StartLiveEventTask to mHandler because
                                // AsyncTask.execute must be called on the UI thread; other states
                                // are only logged.
                                if (state == 1) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new StartLiveEventTask().execute(liveBroadcastId);
                                        }
                                    });
                                }
                            }
                        });

                        sCameraControlView.startLiveStream(streamUrl, liveBroadcastId, n.width, n.height,
                                mLiveStreamBroadcastTitle, mLiveStreamScheduledTimeMs, new DeviceMessage.DeviceMessageCallback() {
                                    @Override
                                    public void onMessageResult(String msg) {
                                        try {
                                            JSONObject obj = new JSONObject(msg);
                                            int ret = obj.optInt("ret", -1);
                                            // A ret of 0 does nothing here: the YouTube path goes
                                            // on only from the status callback above.
                                            if (ret != 0) {
                                                mLiveStreamProgressDialog.dismiss();
                                                VPaiApplication.toastHelper.show(R.string.livestream_failed, Toast.LENGTH_LONG);
                                            }
                                        } catch (JSONException e) {
                                            Log.w(TAG, "startLiveStream onMessage bad json: message = " + msg);
                                            // An unreadable reply also stops the camera, which the
                                            // non-zero ret branch does not.
                                            sCameraControlView.stopLiveStream(null, null);
                                            mLiveStreamProgressDialog.dismiss();
                                            VPaiApplication.toastHelper.show(R.string.livestream_failed, Toast.LENGTH_LONG);
                                        }
                                    }
                                });

                    }

                } else {
                    Log.d(TAG, "jdoe fail here");
                    mLiveStreamProgressDialog.dismiss();
                    // Reached when no error flag was set and the event list came back null.
                    VPaiApplication.toastHelper.show(getString(R.string.livestream_failed,"please check network"), Toast.LENGTH_LONG);
                }
            }
        }

    }

    /**
     * Polls the broadcast's life status until it reads live, retrying every 5000 ms through the
     * static GET_live_status_count. Success returns the watch URL to the caller; a cancel or
     * running out of retries stops the camera and shows the reset-to-preview wait.
     */
    private class GetLiveStatusEventTask extends AsyncTask<String, String, Boolean> {
        private String broadcastId = null;
        private String watchUrl = null;

        @Override
        protected void onPreExecute() {
            mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_upcoming));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mLiveStreamProgressDialog.setMessage(values[0]);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            broadcastId = params[0];
            boolean result = false;
            try {
                // Any exception during the fetch is caught below and counts as not live, so fetch
                // errors use up retries too.
                EventData eventData = YouTubeApi.getLiveBroadcastData(broadcastId);
                if (eventData != null) {
                    Log.d(TAG, "jdoe eventData.getLifeStatus():" + eventData.getLifeStatus());
                    // Each poll shows the returned life status string in a toast.
                    VPaiApplication.toastHelper.show(eventData.getLifeStatus());
                }
                // Compared without regard to case; a non-null event with a null status throws
                // inside the try, and the catch counts that as not live as well.
                if (eventData != null && eventData.getLifeStatus().equalsIgnoreCase("live")) {
                    watchUrl = eventData.getWatchUri();
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "jdoe onPostExecute result: " + result + " mCanceled:" + mCanceled);
            // Retry while not cancelled and the count is below 11; a live result is accepted
            // whatever the count. Trace: a failed poll at count 0 schedules one that runs at count
            // 1, and a failed poll at count 11 falls to the outer else.
            if (!mCanceled && (GET_live_status_count < Retry_getstatus_count_max || result)) {
                if (result) {
                    GET_live_status_count = 0;
                    mLiveStreamProgressDialog.dismiss();
                    mLiveStreamBroadcastId = broadcastId;
                    VPaiApplication.showToast(R.string.livestream_successfully);
                    Intent data = getIntent();
                    data.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
                    data.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
                    data.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
                    data.putExtra(KEY_BROADCAST_WATCH_URL, watchUrl);
                    data.putExtra(KEY_BROADCAST_LIVING, true);
                    data.putExtra(KEY_BROADCAST_TYPE, LIVE_PLATFORM_YOUTUBE);

                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }else if (GET_live_status_count < Retry_getstatus_count_max) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The increment happens inside the delayed runnable, just before the
                            // next poll starts.
                            GET_live_status_count ++;
                            new GetLiveStatusEventTask().execute(broadcastId);
                        }
                    }, Retry_getstatus_TIMEOUT);
                }else {
                    GET_live_status_count =0;
                }
            }else{
                GET_live_status_count =0;
                mLiveStreamProgressDialog.dismiss();
                mLiveStreamBroadcastId = broadcastId;
                sCameraControlView.stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String msg) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.removeMessages(MSG_CMD_STOP_LIVE_TIMEOUT);
                                if (mStatusProgressDialog.isShowing()) mStatusProgressDialog.dismiss();
                            }
                        });
                    }
                });
                // The failure toast shows only when the broadcast never read live; a live result
                // seen after a cancel stops the camera without it.
                if (!result) {
                    VPaiApplication.toastHelper.show(R.string.livestream_failed, Toast.LENGTH_LONG);
                }
                mStatusProgressDialog.setMessage(getString(R.string.reset_to_preview));
                if (!mStatusProgressDialog.isShowing() && CreateLiveStreamActivity.this.hasWindowFocus()) {
                    mStatusProgressDialog.show();
                }
                mHandler.removeMessages(MSG_CMD_STOP_LIVE_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_CMD_STOP_LIVE_TIMEOUT, MSG_TIMEOUT);
            }
        }
    }

    /**
     * Single status check with no retry. On live it returns the watch URL without a
     * KEY_BROADCAST_TYPE extra, otherwise it stops the camera and shows the reset-to-preview wait;
     * after a cancel it only stops the camera.
     */
    private class UpdateLiveEventTask extends AsyncTask<String, String, Boolean> {

        private String broadcastId = null;
        private String watchUrl = null;
        private long mStartTime = 0;
        private long CHECK_TIMEOUT = 2 * 60 * 1000; // 120 seconds

        @Override
        protected void onPreExecute() {
            mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_upcoming));
            mStartTime = SystemClock.elapsedRealtime();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mLiveStreamProgressDialog.setMessage(values[0]);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            broadcastId = params[0];
            boolean result = false;
            try {
                EventData eventData = YouTubeApi.getLiveBroadcastData(broadcastId);
                if (eventData != null) {
                    Log.d(TAG, "jdoe eventData.getLifeStatus():" + eventData.getLifeStatus());
                    VPaiApplication.toastHelper.show(eventData.getLifeStatus());
                }
                if (eventData != null && eventData.getLifeStatus().equalsIgnoreCase("live")) {
                    watchUrl = eventData.getWatchUri();
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mLiveStreamProgressDialog.dismiss();
            mLiveStreamBroadcastId = broadcastId;
            // On cancel the camera is stopped with a null id and no timeout is armed.
            if (mCanceled) {
                mStatusProgressDialog.dismiss();
                sCameraControlView.stopLiveStream(null, null);
            } else {
                Log.d(TAG, "jdoe onPostExecute result: " + result + " mCanceled:" + mCanceled);
                if (result) {
                    VPaiApplication.showToast(R.string.livestream_successfully);
                    Intent data = getIntent();
                    data.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
                    data.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
                    data.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
                    data.putExtra(KEY_BROADCAST_WATCH_URL, watchUrl);
                    data.putExtra(KEY_BROADCAST_LIVING, true);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    sCameraControlView.stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
                        @Override
                        public void onMessageResult(String msg) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mHandler.removeMessages(MSG_CMD_STOP_LIVE_TIMEOUT);
                                    if (mStatusProgressDialog.isShowing()) mStatusProgressDialog.dismiss();
                                }
                            });
                        }
                    });
                    VPaiApplication.showToast(R.string.livestream_failed);
                    mStatusProgressDialog.setMessage(getString(R.string.reset_to_preview));
                    if (!mStatusProgressDialog.isShowing() && CreateLiveStreamActivity.this.hasWindowFocus()) {
                        mStatusProgressDialog.show();
                    }
                    mHandler.removeMessages(MSG_CMD_STOP_LIVE_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_CMD_STOP_LIVE_TIMEOUT, MSG_TIMEOUT);
                }
            }
        }
    }

    /**
     * Ends a YouTube broadcast after a cancel, showing the stopping text on the shared progress
     * dialog and a toast with the outcome.
     */
    private class StopLiveStreamEventAsyncTask extends AsyncTask<String, Void, Void> {
        String broadcastId = null;
        boolean isOk = false;
        int errCode = -1;

        @Override
        protected void onPreExecute() {
            if (!isFinishing()) {
                mLiveStreamProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
                if (!mLiveStreamProgressDialog.isShowing()) {
                    mLiveStreamProgressDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            broadcastId = params[0];
            try {
                YouTubeApi.endEvent(broadcastId);
                // isOk is set only when endEvent returns without throwing.
                isOk = true;
            } catch (GoogleJsonResponseException ex) {
                if (ex != null) {
                    errCode = ex.getStatusCode();
                    String errString = ex.getMessage();
                    Log.d(TAG, "GoogleJsonResponseException:" + errString);
                    // A substring match on the exception message, not on a structured reason
                    // field.
                    if (errString != null && errString.contains("redundantTransition")) { // Stop related error
                        errCode = -1;
                    }
                }
            } catch (Exception e) {
                errCode = -2;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mLiveStreamProgressDialog.isShowing()) mLiveStreamProgressDialog.dismiss();
            // Success and errCode -1 (redundantTransition: already ended) both report "stopped".
            // Other Google errors report their HTTP status, and other exceptions -2.
            if (isOk || errCode == -1) {
                VPaiApplication.showToast(R.string.livestream_stopped);
            } else {
                VPaiApplication.toastHelper.show(getResources().getString(R.string.livestream_stopped_err, "" + errCode));
            }
        }
    }

}
