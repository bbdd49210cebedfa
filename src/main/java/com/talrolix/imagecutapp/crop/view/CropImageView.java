package com.talrolix.imagecutapp.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.talrolix.imagecutapp.crop.FaceCropHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the bitmap fitted and centred in the view, with the crop highlights drawn over it. The
 * image is drawn with the base matrix (the fit) followed by the supplementary matrix (any further
 * transform, the identity at scale 1).
 */
public class CropImageView extends ImageView {

    public List<CropHighlight> highlightViews = new ArrayList<>();

    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private Bitmap bitmap;
    private FaceCropHelper cropHelper;

    private CropHighlight motionHighlight;
    private int motionEdge;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setCropHelper(FaceCropHelper cropHelper) {
        this.cropHelper = cropHelper;
    }

    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
        if (resetSupp) {
            suppMatrix.reset();
        }
        applyMatrix();
    }

    public void add(CropHighlight highlight) {
        highlightViews.add(highlight);
        invalidate();
    }

    /** The scale of the further transform: 1 while the image sits at its base fit. */
    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Centres the image in the view on the asked axes; without a size yet there is nothing to centre in. */
    public void center(boolean horizontal, boolean vertical) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        displayMatrix.mapRect(rect);
        float deltaX = horizontal ? (getWidth() - rect.width()) / 2 - rect.left : 0;
        float deltaY = vertical ? (getHeight() - rect.height()) / 2 - rect.top : 0;
        suppMatrix.postTranslate(deltaX, deltaY);
        applyMatrix();
    }

    /** Fits the bitmap again for the new size; the highlights follow the new matrix. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyMatrix();
    }

    /** The base fit, worked out from the view's size, followed by the supplementary matrix. */
    private void applyMatrix() {
        displayMatrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            displayMatrix.postScale(scale, scale);
            displayMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
                    (getHeight() - bitmap.getHeight() * scale) / 2);
        }
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
        for (CropHighlight highlight : highlightViews) {
            highlight.matrix.set(displayMatrix);
        }
        invalidate();
    }

    @Override
    public Matrix getImageMatrix() {
        return new Matrix(displayMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CropHighlight highlight : highlightViews) {
            highlight.draw(canvas);
        }
    }

    /**
     * With several faces a tap inside a highlight selects it. A drag inside the selected
     * highlight moves it, and a drag on one of its edges moves that edge.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cropHelper == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (cropHelper.multipleFaces) {
                    for (CropHighlight highlight : highlightViews) {
                        if (highlight.getHit(x, y) != CropHighlight.GROW_NONE) {
                            for (CropHighlight other : highlightViews) {
                                other.setFocus(other == highlight);
                            }
                            cropHelper.selectedArea = highlight;
                            break;
                        }
                    }
                }
                CropHighlight selected = cropHelper.selectedArea;
                int edge = selected == null ? CropHighlight.GROW_NONE : selected.getHit(x, y);
                if (edge != CropHighlight.GROW_NONE) {
                    motionHighlight = selected;
                    motionEdge = edge;
                    lastX = x;
                    lastY = y;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionHighlight != null) {
                    motionHighlight.handleMotion(motionEdge, x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motionHighlight = null;
                break;
        }
        return true;
    }
}
