/*
 * Gives the Robolectric tests plain grey images and places them where a pick would find them,
 * either in the media provider with an orientation or as a file on external storage. It then
 * drives the start screen's pick through to the crop screen. The pick helpers read the activities
 * the start screen has launched, so they must be called in order, right after the pick button is
 * pressed. idleUntil runs the main looper until a condition holds and fails the test if it never
 * does, and scanned reads back the media-scanner broadcasts.
 */
package com.talrolix.imagecutapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: makes images, picks them as the gallery would, and opens the crop screen. */
final class CropScreens {

    static Bitmap image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Opaque mid grey, so every part of the image looks the same unless a test paints over it.
        bitmap.eraseColor(0xFF808080);
        return bitmap;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** An image in the media provider, as the gallery hands it on. */
    static Uri galleryImage(byte[] jpeg, int orientation) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // A test passes 90 here to check that the crop screen turns the picked image.
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(jpeg);
        }
        return uri;
    }

    static Uri fileImage(Bitmap bitmap) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The pick as StartActivity makes it; returns the intent that opens the crop screen. */
    static Intent pick(StartActivity start, int resultCode, Uri picked) {
        Intent pickIntent = shadowOf(start).getNextStartedActivity();
        // A null uri sends the result with no data intent at all.
        shadowOf(start).receiveResult(pickIntent, resultCode, picked == null ? null : new Intent().setData(picked));
        // The next started activity after the result is the intent that opens the crop screen.
        return shadowOf(start).getNextStartedActivity();
    }

    /** Picks the image from the start screen and opens the crop screen once detection ends. */
    static ImageCropActivity open(Uri picked) {
        // The permission is granted first, so the pick and a later save run without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.choose_img).performClick();
        return cropScreen(pick(start, Activity.RESULT_OK, picked));
    }

    /** Opens the crop screen that StartActivity asked for, once face detection ends. */
    static ImageCropActivity cropScreen(Intent crop) {
        ImageCropActivity activity = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().get();
        // The latest dialog here is taken to be the face-detection progress dialog; once it has
        // closed, the highlights are in place.
        Dialog detection = ShadowDialog.getLatestDialog();
        idleUntil(() -> !detection.isShowing());
        return activity;
    }

    /** The paths sent to the media scanner. */
    static List<String> scanned() {
        List<String> paths = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                paths.add(intent.getData().getPath());
            }
        }
        return paths;
    }

    /** The preview's layout: the grid of tiles, then the confirm button. */
    static ViewGroup previewLayout(Dialog preview) {
        return (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void idleUntil(BooleanSupplier condition) {
        // Each of up to 2000 rounds runs the queued main-thread work and then sleeps 5 ms so
        // background work can go on, which gives the condition at least ten seconds.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is checked once more, so one that is still false after the last round
        // fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
