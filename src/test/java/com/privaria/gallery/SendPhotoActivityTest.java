/*
 * Checks how SendPhotoActivity reads a share intent: which photos reach its grid, the cap on their
 * number, what its message box accepts, and that it finishes when no photo comes. The share helper
 * builds the activity and then idles the main looper, so work posted during setup has run before
 * the asserts. photoUri writes a 64 by 32 photo into the test's folder.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.amgoo.amgoopanocam.R;
import com.privaria.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SendPhotoActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SendPhotoActivity share(Intent intent) {
        SendPhotoActivity activity = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Uri photoUri(String name) throws Exception {
        return Uri.fromFile(TestSupport.photo(folder.getRoot(), name, 64, 32));
    }

    private static int gridCount(SendPhotoActivity activity) {
        return ((GridView) activity.findViewById(R.id.send_photo_gridview)).getAdapter().getCount();
    }

    @Test
    public void aSharedPhotoShowsInTheGrid() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photoUri("pano.jpg"));
        SendPhotoActivity activity = share(intent);

        assertFalse(activity.isFinishing());
        assertEquals(1, gridCount(activity));
        // A single photo is laid out in a single column.
        assertEquals(1, ((GridView) activity.findViewById(R.id.send_photo_gridview)).getNumColumns());
    }

    @Test
    public void aMultipleShareKeepsAtMostSixPhotos() throws Exception {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Four entries come ahead of the photos: a text file, a missing file, an https photo link
        // and an http video link.
        uris.add(Uri.fromFile(folder.newFile("notes.txt")));
        uris.add(Uri.fromFile(new File(folder.getRoot(), "missing.jpg")));
        uris.add(Uri.parse("https://example.com/photos/beach.jpg"));
        uris.add(Uri.parse("http://example.com/clip.mp4"));
        for (int i = 0; i < 7; i++) uris.add(photoUri("p" + i + ".jpg"));
        SendPhotoActivity activity = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        // Since files.get(0) is the https link and files.get(1) is p0, the text file, the missing
        // file and the mp4 link were dropped. The link plus seven photos makes eight, which is cut
        // to six with a toast.
        assertEquals(6, gridCount(activity));
        assertEquals(activity.getString(R.string.msg_input_photo_limit_count6), ShadowToast.getTextOfLatestToast());
        Intent send = shareTo(activity);
        // The intent for SendActivity carries the chosen photos as a serializable list of FileInfo
        // under the key FileList.
        ArrayList<?> files = (ArrayList<?>) send.getSerializableExtra("FileList");
        assertEquals("https://example.com/photos/beach.jpg", ((FileInfo) files.get(0)).url);
        assertEquals("p0.jpg", ((FileInfo) files.get(1)).name);
    }

    /** Taps the WhatsApp button: the intent that goes to SendActivity. */
    private static Intent shareTo(SendPhotoActivity activity) {
        activity.findViewById(R.id.check_whatsapp_friend).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theMessageBoxCountsCharactersLeftAndDropsEmoji() throws Exception {
        SendPhotoActivity activity = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, photoUri("a.jpg")));
        EditText edit = (EditText) activity.findViewById(R.id.send_photo_edittext);
        TextView left = (TextView) activity.findViewById(R.id.send_photo_text_num);

        // Inserting at the cursor acts as typing: six letters out of 120 leave 114.
        edit.getText().insert(edit.getSelectionStart(), "Sunset");
        assertEquals("114 characters left", left.getText().toString());
        // An emoji made of a surrogate pair is refused, so the text and the count stay as they
        // were.
        edit.getText().insert(edit.getSelectionStart(), "\uD83D\uDE00");
        assertEquals("Sunset", edit.getText().toString());
        assertEquals("114 characters left", left.getText().toString());

        edit.setText("");
        // The single-char symbol U+2600 is refused too, leaving an empty box and all 120
        // characters.
        edit.getText().insert(0, "\u2600");
        assertEquals("", edit.getText().toString());
        assertEquals("120 characters left", left.getText().toString());
    }

    @Test
    public void aShareWithAnotherActionOrNoPhotoFinishes() {
        // ACTION_VIEW is not a share, and the two send actions carry no EXTRA_STREAM, so there is
        // no photo.
        assertTrue(share(new Intent(Intent.ACTION_VIEW)).isFinishing());
        assertTrue(share(new Intent(Intent.ACTION_SEND)).isFinishing());
        assertTrue(share(new Intent(Intent.ACTION_SEND_MULTIPLE)).isFinishing());
    }
}
