/*
 * Robolectric tests that drive StartActivity from launch through the storage permission request
 * and the gallery pick to the ImageCropActivity it starts. The choose helper grants the
 * permission, clicks the button and passes a pick result through CropScreens.pick, and each test
 * checks the intent that comes back (or null) and its extras.
 */
package com.talrolix.imagecutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own activity,
     * already created, started and resumed.
     */
    private final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

    @Test
    public void launcherOpensStartScreenWithChooseButton() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = packageManager.getLaunchIntentForPackage("com.talrolix.imagecutapp");
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        Button choose = start.findViewById(R.id.choose_img);
        assertTrue(choose.isShown());
        assertFalse(choose.getText().toString().isEmpty());
    }

    @Test
    public void choosingAsksForPermissionAndOnlyGrantPicks() {
        start.findViewById(R.id.choose_img).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Robolectric records the permission prompt as a started activity, so it is taken off the
        // queue here; otherwise the null check after the denial would see the prompt instead.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(start).getNextStartedActivity().getAction());

        start.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(start).getNextStartedActivity());

        // Only a grant leads to the pick, which is started for a result with request code 1.
        start.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(1, pick.requestCode);
    }

    @Test
    public void galleryUriOpensCropWithItsDataPathAndRotation() throws Exception {
        // A 10x10 JPEG is registered as a gallery item with an orientation of 90, which the
        // activity must report as rotated.
        Uri picked = CropScreens.galleryImage(CropScreens.jpeg(CropScreens.image(10, 10)), 90);
        String dataPath;
        // The DATA column is read separately so the path extra can be compared with what the
        // provider returns.
        try (Cursor cursor = start.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            dataPath = cursor.getString(0);
        }
        Intent crop = choose(Activity.RESULT_OK, picked);
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(dataPath, crop.getStringExtra("path"));
        assertTrue(crop.getBooleanExtra("isImageRotated", false));
    }

    @Test
    public void fileUriOpensCropWithItsOwnPathUnrotated() {
        // A file URI carries its own path and no orientation, so the path passes through unchanged
        // and is not marked rotated.
        Intent crop = choose(Activity.RESULT_OK, Uri.fromFile(new File("/sdcard/a/photo.jpg")));
        assertEquals("/sdcard/a/photo.jpg", crop.getStringExtra("path"));
        assertFalse(crop.getBooleanExtra("isImageRotated", true));
    }

    @Test
    public void cancelledOrUnresolvedPickOpensNothing() {
        assertNull(choose(Activity.RESULT_CANCELED, null));

        // No provider resolves this authority, so no path can be found and the activity shows a
        // toast instead of opening the crop screen.
        assertNull(choose(Activity.RESULT_OK, Uri.parse("content://no.such.provider/images/1")));
        assertEquals("no found", ShadowToast.getTextOfLatestToast());
    }

    private Intent choose(int resultCode, Uri picked) {
        // The permission is granted first so that the click does not stop at a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start.findViewById(R.id.choose_img).performClick();
        return CropScreens.pick(start, resultCode, picked);
    }
}
