package com.talrolix.imagecutapp.crop.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file for cropping, in RGB_565 since FaceDetector takes only that format.
 */
public class CropBitmapLoader {

    /**
     * Uses the smallest power-of-two sample size that keeps width times height within maxPixels.
     * For example, a 3000x2000 file with a limit of 2,000,000 is decoded at 1500x1000.
     */
    public static Bitmap loadBitmap(String path, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while ((long) ((options.outWidth + sampleSize - 1) / sampleSize)
                * ((options.outHeight + sampleSize - 1) / sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }
}
