/*
 * Runs the whole app once on a real photo. It starts the activity the package manager gives as
 * launcher, presses the pick button and answers the storage permission. It then feeds the photo in
 * as a gallery pick, waits for face detection, saves, waits for the preview and confirms. Each
 * screen is drawn into a PNG along the way, and the tile paths sent to the media scanner are
 * printed. The steps must run in this order, because each helper reads the last started activity
 * or the latest dialog.
 */
package com.talrolix.imagecutapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talrolix.imagecutapp.widget.preview.PreviewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app under Robolectric on the image named by -Dimage, doing what the phone
 * and the user would, prints the saved tile paths and writes a PNG of each screen under target/.
 * mvn -q test -Dtest=ImageCutLauncher -Dimage=photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCutLauncher {

    @Test
    public void run() throws Exception {
        String image = System.getProperty("image");
        // The saved tiles stay under target/external after the run.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/external").toAbsolutePath());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, not from a fixed name; the cast below still
        // requires it to be StartActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        StartActivity start = (StartActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        png(start.getWindow().getDecorView(), "start");

        start.findViewById(R.id.choose_img).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted and then reported with request code 100, as a user accepting
        // the prompt would.
        start.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent crop = CropScreens.pick(start, Activity.RESULT_OK,
                CropScreens.galleryImage(Files.readAllBytes(Paths.get(image)), 0));

        ImageCropActivity cropScreen = CropScreens.cropScreen(crop);
        png(cropScreen.getWindow().getDecorView(), "crop");

        cropScreen.findViewById(R.id.save).performClick();
        CropScreens.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PreviewDialog);
        Dialog preview = ShadowDialog.getLatestDialog();
        png(preview.getWindow().getDecorView(), "preview");
        for (String tile : CropScreens.scanned()) {
            System.out.println(tile);
        }
        // Child 1 of the preview layout is the OK button.
        CropScreens.previewLayout(preview).getChildAt(1).performClick();
        System.out.println(cropScreen.isFinishing() ? "confirmed: back to the start screen" : "preview still open");
    }

    private static void png(View root, String name) throws Exception {
        // The view must already be laid out, since its current width and height set the size of
        // the PNG.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen-" + name + ".png");
    }
}
