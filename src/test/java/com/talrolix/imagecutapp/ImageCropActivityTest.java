/*
 * Drives the crop screen with picked images and checks where its crop highlight lands, how several
 * detected faces are handled, and how drags move and resize the crop. The expected rectangles are
 * in bitmap pixels, as getCropRect returns them. Drags are also given in bitmap pixels and mapped
 * to screen points through the view's image matrix, so the tests hold at whatever size the view
 * lays out at. One test swaps in a detector shadow that always reports two faces.
 */
package com.talrolix.imagecutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.view.MotionEvent;

import com.talrolix.imagecutapp.crop.FaceCropHelper;
import com.talrolix.imagecutapp.crop.view.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageCropActivityTest {

    /** Two faces, 10 detector pixels between the eyes, at (64, 100) and (192, 100) of the 256-wide copy. */
    @Implements(FaceDetector.class)
    public static class TwoFacesDetector {
        @RealObject
        private FaceDetector detector;

        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            // On a 1000-wide image the copy scales by 1000/256, so x 64 and x 192 land near 250
            // and 750, and y 100 lands near 390.
            faces[0] = face(64, 100);
            faces[1] = face(192, 100);
            return 2;
        }

        private FaceDetector.Face face(float x, float y) {
            FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ReflectionHelpers.ClassParameter.from(FaceDetector.class, detector));
            // Face has no public setters, so reflection writes its midpoint, eye distance and
            // confidence directly.
            ReflectionHelpers.setField(face, "mMidPointX", x);
            ReflectionHelpers.setField(face, "mMidPointY", y);
            ReflectionHelpers.setField(face, "mEyesDist", 10f);
            ReflectionHelpers.setField(face, "mConfidence", 0.9f);
            return face;
        }
    }

    @Test
    public void noFaceGivesSelectedCentredSquare() throws Exception {
        ImageCropActivity activity = CropScreens.open(CropScreens.fileImage(CropScreens.image(1000, 800)));
        assertEquals(activity.getString(R.string.running_face_detection),
                Shadows.shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        FaceCropHelper helper = helper(activity);
        assertEquals(1, view(activity).highlightViews.size());
        assertSame(view(activity).highlightViews.get(0), helper.selectedArea);
        // With no face, the crop is a centred square four fifths of the shorter side: 640 from
        // 800, at ((1000-640)/2, (800-640)/2) = (180, 80).
        assertEquals(new Rect(180, 80, 820, 720), helper.selectedArea.getCropRect());

        ActionBar actionBar = activity.getActionBar();
        assertEquals("裁剪", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotatedImageIsTurnedAndLargeImageIsSampledDown() throws Exception {
        ImageCropActivity rotated = CropScreens.open(CropScreens.galleryImage(CropScreens.jpeg(CropScreens.image(1000, 800)), 90));
        // Orientation 90 turns 1000x800 into 800x1000, so the same 640 square is centred at (80,
        // 180).
        assertEquals(new Rect(80, 180, 720, 820), helper(rotated).selectedArea.getCropRect());

        // 2400x1000 is over 2,000,000 pixels: it is decoded at 1200x500.
        ImageCropActivity large = CropScreens.open(CropScreens.fileImage(CropScreens.image(2400, 1000)));
        // At 1200x500 the square is 400, four fifths of 500, centred at ((1200-400)/2,
        // (500-400)/2) = (400, 50).
        assertEquals(new Rect(400, 50, 800, 450), helper(large).selectedArea.getCropRect());
    }

    @Test
    @Config(shadows = TwoFacesDetector.class)
    public void severalFacesWaitForATapOnOne() throws Exception {
        ImageCropActivity activity = CropScreens.open(CropScreens.fileImage(CropScreens.image(1000, 800)));
        FaceCropHelper helper = helper(activity);
        CropImageView view = view(activity);
        assertEquals(2, view.highlightViews.size());
        assertTrue(helper.multipleFaces);
        // No highlight is chosen until the user taps one, and a toast tells them to.
        assertNull(helper.selectedArea);
        assertEquals(activity.getString(R.string.multiface_crop_help), ShadowToast.getTextOfLatestToast());

        // The second face sits near (750, 390) in the image, its box 78 pixels each way.
        drag(view, 750, 390, 750, 390);
        // The tap is a down, a zero-length move and an up at one point, so it selects the second
        // highlight without changing its rectangle.
        assertSame(view.highlightViews.get(1), helper.selectedArea);
        assertEquals(new Rect(671, 312, 827, 468), helper.selectedArea.getCropRect());
    }

    @Test
    public void dragsMoveAndResizeTheCropInsideTheImage() throws Exception {
        ImageCropActivity activity = CropScreens.open(CropScreens.fileImage(CropScreens.image(1000, 800)));
        CropImageView view = view(activity);
        FaceCropHelper helper = helper(activity);
        // A drag that starts inside the square moves all of it: 100 pixels to the right turns
        // (180, 80, 820, 720) into (280, 80, 920, 720).
        drag(view, 500, 400, 600, 400);
        assertEquals(new Rect(280, 80, 920, 720), helper.selectedArea.getCropRect());
        // The move is clamped to the image: the right side can go only 1000 - 920 = 80 further and
        // the bottom 800 - 720 = 80.
        drag(view, 600, 400, 2000, 2000);
        assertEquals(new Rect(360, 160, 1000, 800), helper.selectedArea.getCropRect());

        // A drag that starts on the left edge at x 360 takes only that edge, so it widens the crop
        // leftwards by 100.
        drag(view, 360, 480, 260, 480);
        assertEquals(new Rect(260, 160, 1000, 800), helper.selectedArea.getCropRect());
        drag(view, 260, 480, -1000, 480);
        assertEquals(new Rect(0, 160, 1000, 800), helper.selectedArea.getCropRect());
        // The left edge stops at the 25-pixel minimum width, so it ends at 1000 - 25 = 975.
        drag(view, 0, 480, 2000, 480);
        assertEquals(new Rect(975, 160, 1000, 800), helper.selectedArea.getCropRect());
    }

    private static CropImageView view(ImageCropActivity activity) {
        return activity.findViewById(R.id.image);
    }

    private static FaceCropHelper helper(ImageCropActivity activity) {
        return ReflectionHelpers.getField(activity, "cropHelper");
    }

    /** A drag between two points in image pixels; the same point twice is a tap. */
    private static void drag(CropImageView view, float fromX, float fromY, float toX, float toY) {
        float[] points = {fromX, fromY, toX, toY};
        // getImageMatrix returns a copy of the display matrix, so this maps bitmap pixels to the
        // view coordinates that touch events use.
        view.getImageMatrix().mapPoints(points);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, points[2], points[3], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, points[2], points[3], 0));
    }
}
