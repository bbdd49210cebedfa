package com.talrolix.imagecutapp.crop.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * One crop frame over the image. The crop is kept in image pixels and drawn through the view's
 * image matrix; a focused frame is drawn in a colour of its own, with the area outside dimmed.
 */
public class CropHighlight {

    static final int GROW_NONE = 1;
    static final int GROW_LEFT_EDGE = 2;
    static final int GROW_RIGHT_EDGE = 4;
    static final int GROW_TOP_EDGE = 8;
    static final int GROW_BOTTOM_EDGE = 16;
    static final int MOVE = 32;

    /** How near an edge, in screen pixels, a touch takes that edge. */
    private static final float HYSTERESIS = 20f;
    /** The smallest crop side, in image pixels. */
    private static final float MIN_SIZE = 25f;

    private final CropImageView view;
    Matrix matrix;
    private Rect imageRect;
    private RectF cropRect;
    private boolean focused;

    private final Paint focusPaint = new Paint();
    private final Paint noFocusPaint = new Paint();
    private final Paint outsidePaint = new Paint();

    public CropHighlight(CropImageView view) {
        this.view = view;
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(3f);
        focusPaint.setColor(Color.rgb(255, 136, 0));
        noFocusPaint.setStyle(Paint.Style.STROKE);
        noFocusPaint.setStrokeWidth(3f);
        noFocusPaint.setColor(Color.WHITE);
        outsidePaint.setColor(Color.argb(136, 0, 0, 0));
    }

    /** Every caller passes circle and maintainAspectRatio false: the frame is a free rectangle. */
    public void setup(Matrix matrix, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
        this.matrix = new Matrix(matrix);
        this.imageRect = new Rect(imageRect);
        this.cropRect = new RectF(cropRect);
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
    }

    /** The crop in bitmap pixels. */
    public Rect getCropRect() {
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    private RectF screenRect() {
        RectF rect = new RectF(cropRect);
        matrix.mapRect(rect);
        return rect;
    }

    void draw(Canvas canvas) {
        RectF rect = screenRect();
        if (focused) {
            int width = view.getWidth();
            int height = view.getHeight();
            canvas.drawRect(0, 0, width, rect.top, outsidePaint);
            canvas.drawRect(0, rect.bottom, width, height, outsidePaint);
            canvas.drawRect(0, rect.top, rect.left, rect.bottom, outsidePaint);
            canvas.drawRect(rect.right, rect.top, width, rect.bottom, outsidePaint);
        }
        canvas.drawRect(rect, focused ? focusPaint : noFocusPaint);
    }

    /** Which edges a touch at (x, y) in view coordinates takes, MOVE inside, or GROW_NONE. */
    int getHit(float x, float y) {
        RectF rect = screenRect();
        boolean withinRows = y >= rect.top - HYSTERESIS && y < rect.bottom + HYSTERESIS;
        boolean withinColumns = x >= rect.left - HYSTERESIS && x < rect.right + HYSTERESIS;
        int edges = 0;
        if (withinRows && Math.abs(x - rect.left) < HYSTERESIS) {
            edges |= GROW_LEFT_EDGE;
        }
        if (withinRows && Math.abs(x - rect.right) < HYSTERESIS) {
            edges |= GROW_RIGHT_EDGE;
        }
        if (withinColumns && Math.abs(y - rect.top) < HYSTERESIS) {
            edges |= GROW_TOP_EDGE;
        }
        if (withinColumns && Math.abs(y - rect.bottom) < HYSTERESIS) {
            edges |= GROW_BOTTOM_EDGE;
        }
        if (edges != 0) {
            return edges;
        }
        return rect.contains(x, y) ? MOVE : GROW_NONE;
    }

    /** Moves the crop, or the taken edges, by a drag of (dx, dy) screen pixels, inside the image. */
    void handleMotion(int edges, float dx, float dy) {
        float[] values = new float[9];
        matrix.getValues(values);
        dx /= values[Matrix.MSCALE_X];
        dy /= values[Matrix.MSCALE_Y];
        if (edges == MOVE) {
            dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
            dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
            cropRect.offset(dx, dy);
            return;
        }
        if ((edges & GROW_LEFT_EDGE) != 0) {
            cropRect.left = Math.max(imageRect.left, Math.min(cropRect.left + dx, cropRect.right - MIN_SIZE));
        }
        if ((edges & GROW_RIGHT_EDGE) != 0) {
            cropRect.right = Math.min(imageRect.right, Math.max(cropRect.right + dx, cropRect.left + MIN_SIZE));
        }
        if ((edges & GROW_TOP_EDGE) != 0) {
            cropRect.top = Math.max(imageRect.top, Math.min(cropRect.top + dy, cropRect.bottom - MIN_SIZE));
        }
        if ((edges & GROW_BOTTOM_EDGE) != 0) {
            cropRect.bottom = Math.min(imageRect.bottom, Math.max(cropRect.bottom + dy, cropRect.top + MIN_SIZE));
        }
    }
}
