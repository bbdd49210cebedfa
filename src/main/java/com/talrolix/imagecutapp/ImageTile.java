package com.talrolix.imagecutapp;

import android.graphics.Bitmap;

/**
 * One grid piece. Its index is row times column count plus column, set by ImageSlicer.
 */
public class ImageTile {

    private int index;
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
