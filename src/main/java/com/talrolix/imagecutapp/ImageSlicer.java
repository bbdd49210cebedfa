package com.talrolix.imagecutapp;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ImageSlicer {

    /**
     * Returns y rows of x tiles in row-major order. Each tile is a third of the width and height,
     * rounded down. A 1000x1000 bitmap gives 333x333 tiles, and the last pixel row and column are
     * dropped.
     */
    public static List<ImageTile> splitBitmap(Bitmap originBitmap, int x, int y) {
        List<ImageTile> slices = new ArrayList<>(x * y);
        int bitmapWidth = originBitmap.getWidth();
        int bitmapHeight = originBitmap.getHeight();

        int pieceWidth = bitmapWidth / 3;
        int pieceHeight = bitmapHeight / 3;

        for (int i = 0; i < y; i++) {
            for (int j = 0; j < x; j++) {
                ImageTile imagePiece = new ImageTile();
                imagePiece.setIndex(i * x + j);
                int xValue = j * pieceWidth;
                int yValue = i * pieceHeight;
                imagePiece.setBitmap(Bitmap.createBitmap(originBitmap, xValue, yValue, pieceWidth, pieceHeight));
                slices.add(imagePiece);
            }
        }
        return slices;
    }
}
