package com.talrolix.imagecutapp.crop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.os.Handler;
import android.widget.Toast;

import com.talrolix.imagecutapp.R;
import com.talrolix.imagecutapp.crop.view.CropHighlight;
import com.talrolix.imagecutapp.crop.view.CropImageView;

import java.util.concurrent.CountDownLatch;

/**
 * Places crop highlights on the view: one per detected face, up to three, or a centred square when
 * none is found. It then cuts the selected highlight out of a bitmap.
 */
public class FaceCropHelper {

    private Context context;
    private CropImageView cropView;
    private Bitmap sourceBitmap;

    private Handler handler = new Handler();

    public boolean multipleFaces;
    public boolean cropApplied;
    public CropHighlight selectedArea;

    public FaceCropHelper(Context context, CropImageView cropView) {
        this.context = context;
        this.cropView = cropView;
        cropView.setCropHelper(this);
    }

    /**
     * Runs on a worker thread. Detection works on a downscaled copy, and highlights are added
     * through the handler created with the helper on the activity's thread.
     */
    private Runnable detectTask = new Runnable() {
        Matrix imageMatrix;

        // The detector reports at most faces.length faces, so there are never more than three
        // highlights.
        FaceDetector.Face[] faces = new FaceDetector.Face[3];
        int faceCount;
        // Starts as the downscale factor and is inverted in run. For example, a 1024px-wide source
        // gives 0.25, then 4.
        float scale = 1;

        // Downscales the source to at most 256px wide for face detection
        private Bitmap scaleBitmap() {
            if (sourceBitmap == null) {
                return null;
            }
            // Widths of 256 or less keep scale 1, so no downscaling happens.
            if (sourceBitmap.getWidth() > 256) {
                scale = 256f / sourceBitmap.getWidth();
            }
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        }

        public void run() {
            imageMatrix = cropView.getImageMatrix();
            Bitmap bitmap = scaleBitmap();
            // After inversion, detector coordinates multiplied by scale land in source pixels.
            scale = 1f / scale;

            if (bitmap != null) {
                FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), faces.length);
                faceCount = faceDetector.findFaces(bitmap, faces);
            }

            // createBitmap may return the source itself when nothing changes, so only a separate
            // copy is recycled.
            if (bitmap != null && bitmap != sourceBitmap) {
                bitmap.recycle();
            }

            handler.post(new Runnable() {
                public void run() {
                    multipleFaces = faceCount > 1;

                    if (faceCount > 0) {
                        for (int i = 0; i < faceCount; i++) {
                            applyFaceCrop(faces[i]);
                        }
                    } else {
                        applyFallbackCrop();
                    }

                    cropView.invalidate();

                    // With several highlights, none is selected here, and applyCrop then returns
                    // the input uncropped.
                    if (cropView.highlightViews.size() == 1) {
                        selectedArea = cropView.highlightViews.get(0);
                        selectedArea.setFocus(true);
                    }

                    if (faceCount > 1)
                        Toast.makeText(context, R.string.multiface_crop_help, Toast.LENGTH_SHORT).show();
                }
            });
        }

        private void applyFaceCrop(FaceDetector.Face face) {
            // The half-size is twice the eye distance in source pixels. Eyes 40px apart in the
            // copy at scale 4 give 160, so the box is 640px square.
            float eyeDistance = face.eyesDistance() * scale;
            int faceSize = (int) eyeDistance * 2;
            PointF midPoint = new PointF();
            face.getMidPoint(midPoint);

            midPoint.x *= scale;
            midPoint.y *= scale;

            int midX = (int) midPoint.x;
            int midY = (int) midPoint.y;

            CropHighlight subject = new CropHighlight(cropView);

            Rect imageRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            RectF faceRect = new RectF(midX, midY, midX, midY);
            faceRect.inset(-faceSize, -faceSize);

            // Each clamp shrinks the box equally on both sides until the offending edge meets the
            // border. The box stays square and centred on the face.
            if (faceRect.left < 0) {
                faceRect.inset(-faceRect.left, -faceRect.left);
            }

            if (faceRect.top < 0) {
                faceRect.inset(-faceRect.top, -faceRect.top);
            }

            if (faceRect.right > imageRect.right) {
                faceRect.inset(faceRect.right - imageRect.right, faceRect.right - imageRect.right);
            }

            if (faceRect.bottom > imageRect.bottom) {
                faceRect.inset(faceRect.bottom - imageRect.bottom, faceRect.bottom - imageRect.bottom);
            }

            subject.setup(imageMatrix, imageRect, faceRect, false, false);
            cropView.add(subject);
        }

        private void applyFallbackCrop() {
            CropHighlight subject = new CropHighlight(cropView);

            // Without a source bitmap, a 100x100 frame is used.
            Rect imageRect = sourceBitmap != null ? new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()) : new Rect(0, 0, 100, 100);
            // A centred square four fifths of the shorter side. A 1000x800 image gives a 640
            // square at (180, 80).
            int imageSize = (Math.min(imageRect.width(), imageRect.height()) * 4) / 5;
            int cropMargin = (imageRect.width() - imageSize) / 2;
            int cropTopMargin = (imageRect.height() - imageSize) / 2;
            Rect cropRect = new Rect(cropMargin, cropTopMargin, cropMargin + imageSize, cropTopMargin + imageSize);
            subject.setup(imageMatrix, imageRect, new RectF(cropRect), false, false);
            cropView.add(subject);
        }
    };

    private void runDetection() {
        // Skipped when the activity is finishing, so no progress dialog is shown on it.
        if (!((Activity) context).isFinishing()) {
            runWithProgress(context.getResources().getString(R.string.running_face_detection), new Runnable() {
                public void run() {
                    // The worker waits until the main-thread view setup has run, so detectTask
                    // reads the image matrix after centring.
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    final Bitmap bitmap = sourceBitmap;

                    handler.post(new Runnable() {
                        public void run() {
                            // bitmap was captured from sourceBitmap just before posting, so this
                            // branch runs only if sourceBitmap changed in between.
                            if (bitmap != sourceBitmap && bitmap != null) {
                                cropView.setImageBitmapResetBase(bitmap, true);
                                sourceBitmap.recycle();
                                sourceBitmap = bitmap;
                            }

                            if (cropView.getScale() == 1F) {
                                cropView.center(true, true);
                            }

                            countDownLatch.countDown();
                        }
                    });

                    try {
                        countDownLatch.await();
                        detectTask.run();
                    } catch (InterruptedException e) {
                        // Interruption becomes an unchecked exception on the worker thread.
                        throw new RuntimeException(e);
                    }
                }
            }, handler);
        }
    }

    /**
     * The dialog is shown on the calling thread, and the job runs on a new thread.
     */
    private void runWithProgress(String message, Runnable job, Handler handler) {
        ProgressDialog dialog = ProgressDialog.show(context, null, message);
        new Thread(new ProgressRunnable(dialog, job, handler)).start();
    }

    /**
     * Starts detection at once, so the view must already be set up.
     */
    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
        runDetection();
    }


    class ProgressRunnable implements Runnable {

        private ProgressDialog dialog;
        private Runnable task;
        private Handler handler;

        public ProgressRunnable(ProgressDialog dialog, Runnable task, Handler handler) {
            this.dialog = dialog;
            this.task = task;
            this.handler = handler;
        }

        public void run() {
            try {
                task.run();
            } finally {
                handler.post(new Runnable() {
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                });
            }
        }
    }


    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap toProcess = applyCrop(bitmap);
        // Highlights are removed from the view's list once the crop is taken.
        cropView.highlightViews.clear();
        return toProcess;
    }

    /**
     * Crops only once per helper. After that, or with no selected area, the input is returned
     * unchanged. The crop rect is used directly as the source rectangle, so it must be in the
     * bitmap's pixels. The RGB_565 output drops alpha.
     */
    private Bitmap applyCrop(Bitmap bitmap) {
        Bitmap resultBitmap;
        if (!cropApplied && selectedArea != null) {
            cropApplied = true;

            Rect cropRect = selectedArea.getCropRect();
            int width = cropRect.width();
            int height = cropRect.height();

            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(resultBitmap);

            Rect to = new Rect(0, 0, width, height);

            if (bitmap != null) {
                canvas.drawBitmap(bitmap, cropRect, to, null);
            }

            return resultBitmap;
        } else {
            return bitmap;
        }
    }
}
