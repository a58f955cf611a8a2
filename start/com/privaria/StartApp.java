/*
 * Runs a chosen screen under Robolectric and prints a text view of it. start picks the launcher or
 * SendPhotoActivity from the share property; show builds the activity and gives its background
 * work time to post back; print walks the view tree. With a tap property, find looks for a
 * clickable view with exactly that text and clicks it, and the activity it started is shown in
 * turn when its intent names a component. The two servers run for the whole class, and their URLs
 * reach the app through system properties set before start.
 */
package com.privaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privaria.camera.CameraActivity;
import com.privaria.cloud.CloudConfig;
import com.privaria.gallery.SendPhotoActivity;
import com.privaria.stubs.CloudServer;
import com.privaria.stubs.YouTubeApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The app's start under Robolectric, its host here. It runs the stand-in servers (YouTube API,
 * cloud) with the settings pointing at them, opens the launcher, or with -Dshare=a.jpg,b.jpg
 * SendPhotoActivity as a share of those photo files, taps the view showing -Dtap=text if given,
 * and prints what the screen shows. Run: mvn -q test -Dtest=StartApp [-Dshare=..] [-Dtap=..]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static YouTubeApiServer sYouTubeServer;
    private static CloudServer sCloudServer;

    @BeforeClass
    public static void startStandIns() throws IOException {
        sYouTubeServer = YouTubeApiServer.start();
        sCloudServer = CloudServer.start();
        System.setProperty(VPaiApplication.YOUTUBE_ROOT_SETTING, sYouTubeServer.getRootUrl());
        System.setProperty(CloudConfig.CLOUD_SERVER_SETTING, sCloudServer.getUrl());
    }

    @AfterClass
    public static void stopStandIns() {
        sYouTubeServer.stop();
        sCloudServer.stop();
    }

    @Test
    public void start() throws Exception {
        String share = System.getProperty("share", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        Class<? extends Activity> screen = CameraActivity.class;
        if (!share.isEmpty()) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Paths are made absolute against the working directory, so -Dshare=a.jpg,b.jpg gives
            // two file uris.
            for (String path : share.split(",")) uris.add(Uri.fromFile(new File(path).getAbsoluteFile()));
            screen = SendPhotoActivity.class;
            // A single file goes as ACTION_SEND with one EXTRA_STREAM; more files go as
            // ACTION_SEND_MULTIPLE with a list, the two forms the share screen reads.
            intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("image/*");
            if (uris.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        }
        Activity activity = show(screen, intent);
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            View view = find(activity.getWindow().getDecorView(), tap);
            System.out.println(view == null ? "nothing shows \"" + tap + "\"" : "tap \"" + tap + "\"");
            if (view != null) view.performClick();
            // Takes the next activity the tap started, if any; the looper is then idled so that
            // the tapped screen's posted work runs.
            Intent next = shadowOf(activity).getNextStartedActivity();
            shadowOf(Looper.getMainLooper()).idle();
            // Only an intent with an explicit component can be built. Otherwise, or when nothing
            // started, the tapped screen is printed again.
            if (next != null && next.getComponent() != null) {
                // asSubclass throws if the named class is not an Activity.
                show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            } else {
                print(activity);
            }
        }
    }

    private static Activity show(Class<? extends Activity> screen, Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // 100 rounds of 50 ms looper time and a 10 ms sleep give five seconds of main-looper time
        // and at least one second of real time for other threads to post back.
        for (int i = 0; i < 100; i++) { // lets the screen's work on other threads settle
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        print(activity);
        return activity;
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
        if (activity.getActionBar() != null && activity.getActionBar().getCustomView() instanceof TextView) {
            System.out.println("title: " + ((TextView) activity.getActionBar().getCustomView()).getText());
        }
        print(activity.getWindow().getDecorView(), activity.getResources());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog is printed; other dialogs and dismissed ones are skipped.
        if (dialog instanceof AlertDialog && dialog.isShowing()) System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view, Resources res) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = null;
        try {
            // The id stays null on that exception, so such an image view is not printed.
            if (view.getId() != View.NO_ID) id = res.getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // an id made at run time
        }
        String line = null;
        // EditText is tested before TextView, which it extends, so it prints its text and hint
        // even when empty.
        if (view instanceof EditText) {
            line = "[" + ((EditText) view).getText() + "] hint: " + ((EditText) view).getHint();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A TextView prints only when it has text, and an AppCompatTextView shows as TextView.
            line = view.getClass().getSimpleName().replace("AppCompat", "") + ": " + ((TextView) view).getText();
        } else if (view instanceof AdapterView) {
            // An AdapterView gives only its item count, and the walk below does not enter it.
            line = view.getClass().getSimpleName() + " of " + ((AdapterView<?>) view).getCount() + " items";
        } else if (view instanceof ImageView && id != null) {
            line = "image " + id + (view.hasOnClickListeners() ? " (tappable)" : "");
        } else if (view.getClass().getName().startsWith("com.privaria")) {
            // Any other view of the app's own classes prints by its class name.
            line = view.getClass().getSimpleName();
        }
        if (line != null) System.out.println("  " + line);
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), res);
        }
    }

    private static View find(View view, String text) {
        // The search is depth first in child order, and the first clickable TextView whose text
        // matches exactly wins.
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
