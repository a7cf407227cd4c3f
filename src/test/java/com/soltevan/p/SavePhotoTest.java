/*
 * Saves photos from the camera screen through SavePhotoDialog, with MediaStoreProvider registered
 * for the media authority. A valid ID writes hnzr/<id>.jpg in the app's external files and
 * DCIM/hnzr/<id>.jpg in external storage, and a repeat save replaces both. Invalid IDs keep the
 * dialog open with a toast. A refused gallery insert shows the failure and closes the dialog.
 */
package com.soltevan.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.soltevan.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SavePhotoTest extends CameraScreen {
    private static final String ID = "11010519491231002X";
    private MediaStoreProvider mediaStore;

    @Before
    public void registerMediaStore() {
        // Runs after CameraScreen's @Before, since JUnit runs a superclass's @Before methods
        // first; the provider is only needed once a save runs.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Test
    public void savesUnderTheIdInTheAppAndTheGalleryAndReplacesAnEarlierPhoto() throws Exception {
        File saved = new File(activity.getExternalFilesDir(null), "hnzr/" + ID + ".jpg");
        File gallery = new File(Environment.getExternalStorageDirectory(), "DCIM/hnzr/" + ID + ".jpg");
        // Two rounds: the second save must overwrite the first photo under the same name.
        for (int i = 0; i < 2; i++) {
            save(capture(), ID);
            assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("photos"));
            assertTrue(saved.length() > 0);
            assertTrue(gallery.length() > 0);
        }
        // Delete returns 1, so a single gallery row for the name is left after two saves.
        assertEquals(1, activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?", new String[]{ID + ".jpg"}));
    }

    @Test
    public void rejectsMissingShortAndMalformedIds() throws Exception {
        SavePhotoDialog dialog = capture();
        // An empty ID, 10 characters, and 18 characters with a wrong check character each get
        // their own toast.
        String[][] idToToast = {{"", "请录入身份证号！"}, {"1101051949", "身份证号长度错误！"},
                {"110105194912310021", "身份证号格式错误！"}};
        for (String[] pair : idToToast) {
            save(dialog, pair[0]);
            assertEquals(pair[1], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(dialog.isAdded());
        // No rejected save creates the app's photo folder.
        assertFalse(new File(activity.getExternalFilesDir(null), "hnzr").exists());
    }

    @Test
    public void aStoreThatRefusesTheInsertShowsTheFailureAndCloses() throws Exception {
        mediaStore.refuseInserts = true;
        save(capture(), ID);
        assertEquals("保存失败,请重新拍照保存", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("photos"));
    }

    private static void save(SavePhotoDialog dialog, String id) throws ReflectiveOperationException {
        ((EditText) dialog.getView().findViewById(R.id.edit_id_card)).setText(id);
        // The save press follows the capture press, so the click window is cleared first.
        Clicks.waitOutLastClick();
        dialog.getView().findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
