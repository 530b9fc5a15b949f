/*
 * Robolectric tests of ActivityPhoto's own work: the camera path (permission request, capture
 * intent, scaled copy) and the delete path (row binding, delete button, snackbar confirmation).
 * Before each test, open() builds a fresh activity. Each test first seeds one photo through
 * ServerJobsTest.addFromGallery, so list positions are known. The controller is kept so the camera
 * test can recreate the activity mid-flow. After recreate, the photo field must be reassigned,
 * because the earlier instance is destroyed and every later lookup and result goes to the new one.
 */
package pl.lorriro.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import pl.lorriro.plant.activity.ActivityPhoto;
import pl.lorriro.plant.model.ImageModel;

/** The photo screen's own work on the phone: camera, list and delete. */
public class PhotoScreenTest extends PlantTestBase {
    /**
     * Kept beside the activity so a test can call recreate() and then read the new instance from
     * it.
     */
    private ActivityController<ActivityPhoto> controller;
    private ActivityPhoto photo;

    @Before
    public void open() {
        // setup() carries the activity through create, start and resume, so its views are ready
        // for clicks.
        controller = Robolectric.buildActivity(ActivityPhoto.class).setup();
        photo = controller.get();
    }

    /**
     * Passes over other started intents until the camera one. If none is left,
     * getNextStartedActivity returns null and the getAction call fails the test with a
     * NullPointerException.
     */
    private Intent capture() {
        Intent intent;
        do intent = shadowOf(photo).getNextStartedActivity();
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()));
        return intent;
    }

    @Test
    public void theCameraAsksForItsPermissionAndAddsAScaledPhoto() throws Exception {
        // The seeded gallery photo takes position 0, so the captured one is expected at position 1
        // and the count at 2.
        ServerJobsTest.addFromGallery(photo);
        photo.findViewById(R.id.fabAdd).performClick();
        // The first click only asks for CAMERA; the camera intent is started once the grant
        // arrives.
        assertEquals(Manifest.permission.CAMERA, shadowOf(photo).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(photo.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The shadow only records the request, so the grant is delivered by calling the callback
        // directly, with the request code 100 this test passes.
        photo.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent capture = capture();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("pl.lorriro.plant.fileprovider", output.getAuthority());
        // The camera app is played by the test itself: it writes the shot into filesDir/Pictures
        // under the name the output URI ends with.
        File shot = new File(new File(photo.getFilesDir(), "Pictures"), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // 2400 wide, so the expected width of 300 in the added copy means a reduction by a
            // factor of 8.
            Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(shot.getAbsolutePath());
        // A rotation tag is written so the test can check that the sized copy carries it over.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        photo = controller.recreate().get(); // the phone turns while the camera app is open
        // The result goes to the recreated instance, so the pending capture file must survive the
        // recreate for the photo to be found.
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);
        ListView list = photo.findViewById(R.id.layPhoto);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((ImageModel) list.getAdapter().getItem(0)).getFile().exists());
        ImageModel added = (ImageModel) list.getAdapter().getItem(1);
        assertEquals(300, added.getImage().getWidth());
        // The screen keeps a copy named with the sized_ prefix and removes the full-size shot, as
        // the next assertion checks.
        assertTrue(added.getFile().getName().startsWith("sized_") && added.getFile().exists());
        assertFalse(shot.exists());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(added.getFile().getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
        // The send button shows once the list holds photos; the delete test checks that it hides
        // when the list empties.
        assertEquals(View.VISIBLE, photo.findViewById(R.id.buttonSendPhoto).getVisibility());

        // This time no file is written to the capture URI, so the screen reports the missing photo
        // in a toast instead of adding a row.
        photo.findViewById(R.id.fabAdd).performClick();
        shadowOf(photo).receiveResult(capture(), Activity.RESULT_OK, null);
        assertEquals("Błąd: Aparat nie zapisał zdjęcia (brak miejsca?)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConfirmedDeleteRemovesThePhotoAndItsRow() throws Exception {
        ServerJobsTest.addFromGallery(photo);
        ListView list = photo.findViewById(R.id.layPhoto);
        ImageModel model = (ImageModel) list.getAdapter().getItem(0);
        // Binding the row while the model is sending hides its delete button.
        model.setSending(true);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.btnDelete).getVisibility());
        model.setSending(false); // the send got no answer: the row is bound again, unsent
        // Passing the same row back as convertView checks that rebinding a reused view restores
        // the button, and does not only set it on fresh rows.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, row, list).findViewById(R.id.btnDelete).getVisibility());
        File file = model.getFile();
        assertTrue(file.exists());
        // Idling lets the ListView lay out its children, so getChildAt(0) returns a real row.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete button only offers a snackbar; its action, found from the window's decor
        // view, confirms the deletion.
        photo.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getCount());
        // With the list empty, the send button is hidden again.
        assertEquals(View.GONE, photo.findViewById(R.id.buttonSendPhoto).getVisibility());
    }
}
