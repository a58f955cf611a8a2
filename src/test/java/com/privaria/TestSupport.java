package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import com.amgoo.amgoopanocam.R;
import com.facebook.login.LoginManager;
import com.privaria.camera.CreateLiveStreamActivity;
import com.privaria.device.VPaiDevice;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting for the app's threads and the camera, the Facebook login, photo files. */
public class TestSupport {
    /** Runs the main looper, its clock going forward, until the condition holds (worker threads answer meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Types the live stream's title and taps Start. */
    public static void startLive(Activity activity, String title) {
        ((EditText) activity.findViewById(R.id.edit_livestream_title)).setText(title);
        activity.findViewById(R.id.btn_start_livestream).performClick();
    }

    /** Waits until the set-up screen finishes; checks it reports living on that platform and answers its result. */
    public static Intent livingResult(Activity activity, int platform) {
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra(CreateLiveStreamActivity.KEY_BROADCAST_LIVING, false));
        assertEquals(platform, result.getIntExtra(CreateLiveStreamActivity.KEY_BROADCAST_TYPE, -1));
        return result;
    }

    /** Waits, the main looper standing still, until the camera pushes; answers the address it pushes to. */
    public static String cameraLiveUrl() throws InterruptedException {
        VPaiDevice camera = CreateLiveStreamActivity.sVPaiDevice;
        for (int i = 0; camera.getLiveUrl() == null && i < 1000; i++) Thread.sleep(5);
        return camera.getLiveUrl();
    }

    /** Answers the Facebook login that the activity opened, as the user would: signed in, granting those permissions. */
    public static void answerFacebookLogin(Activity activity, String userId, String... permissions) {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", userId)
                .putExtra("name", "Jane Roe").putStringArrayListExtra("permissions", new ArrayList<String>(Arrays.asList(permissions))));
    }

    /** A JPEG photo of one colour. */
    public static File photo(File dir, String name, int width, int height) throws IOException {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
