/*
 * Checks the crop screen's save button. The crop is cut into a three by three grid of JPEG tiles
 * in a folder on external storage, each tile is sent to the media scanner and shown in the
 * preview, and confirming closes the screen. Further tests cover a save that must first ask for
 * storage permission and one whose folder cannot be made. The test image paints each ninth of the
 * default crop in its own colour, so every tile's content can be told apart.
 */
package com.talrolix.imagecutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talrolix.imagecutapp.widget.preview.PreviewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveGridTest {

    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN,
            Color.MAGENTA, Color.BLACK, Color.WHITE, Color.rgb(255, 128, 0)};

    private final File folder = new File(Environment.getExternalStorageDirectory(), "pictures/九宫格");

    /** A 1000x800 image whose centred 640 crop at (180, 80) has a colour of its own in each ninth. */
    private static Bitmap ninths() {
        Bitmap bitmap = CropScreens.image(1000, 800);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < 9; i++) {
            paint.setColor(COLOURS[i]);
            // The column is i % 3 and the row is i / 3, so the colours fill the crop row by row,
            // each square 640 / 3 ≈ 213.3 pixels wide.
            float left = 180 + 640f * (i % 3) / 3;
            float top = 80 + 640f * (i / 3) / 3;
            canvas.drawRect(left, top, left + 640f / 3, top + 640f / 3, paint);
        }
        return bitmap;
    }

    @Test
    public void saveWritesNineTilesOfTheCropAndPreviewsThem() throws Exception {
        ImageCropActivity activity = CropScreens.open(CropScreens.fileImage(ninths()));
        activity.findViewById(R.id.save).performClick();
        CropScreens.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PreviewDialog);

        assertTrue(new File(folder, "temp.jpg").isFile());
        List<String> scanned = CropScreens.scanned();
        for (int i = 0; i < 9; i++) {
            File tile = new File(folder, "photo" + i + ".jpg");
            // Tile i is expected to hold the ninth painted in COLOURS[i], so tiles are numbered
            // row by row from the top left.
            Bitmap bitmap = BitmapFactory.decodeFile(tile.getPath());
            // 640 / 3, truncated, gives 213.
            assertEquals(213, bitmap.getWidth());
            assertEquals(213, bitmap.getHeight());
            // Only the centre pixel is sampled, with 40 allowed per channel, since JPEG
            // compression shifts colours.
            int pixel = bitmap.getPixel(106, 106);
            assertEquals(Color.red(COLOURS[i]), Color.red(pixel), 40);
            assertEquals(Color.green(COLOURS[i]), Color.green(pixel), 40);
            assertEquals(Color.blue(COLOURS[i]), Color.blue(pixel), 40);
            assertTrue(scanned.contains(tile.getPath()));
        }

        Dialog preview = ShadowDialog.getLatestDialog();
        ViewGroup layout = CropScreens.previewLayout(preview);
        ViewGroup grid = (ViewGroup) layout.getChildAt(0);
        assertEquals(9, grid.getChildCount());
        assertTrue(((ImageView) grid.getChildAt(8)).getDrawable() != null);
        layout.getChildAt(1).performClick();
        assertFalse(preview.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWithoutPermissionAsksAndRunsOnGrant() throws Exception {
        ImageCropActivity activity = CropScreens.open(CropScreens.fileImage(ninths()));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.save).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        // Nothing is written while the permission is only being asked for.
        assertFalse(folder.exists());

        // Code 100 matches the request above, and the grant runs the save that was waiting for it.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        CropScreens.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PreviewDialog);
        assertTrue(new File(folder, "photo8.jpg").isFile());
    }

    @Test
    public void saveThatCannotWriteClosesTheDialogWithoutPreview() throws Exception {
        ImageCropActivity activity = CropScreens.open(CropScreens.fileImage(ninths()));
        folder.getParentFile().mkdirs();
        // A plain file where the folder should go stops the directory from being made, so writing
        // the tiles fails.
        assertTrue(folder.createNewFile());
        activity.findViewById(R.id.save).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        CropScreens.idleUntil(() -> !loading.isShowing());
        // No later dialog appeared, so the failed save never opened a preview.
        assertSame(loading, ShadowDialog.getLatestDialog());
    }
}
