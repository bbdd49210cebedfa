/*
 * Builds a dialog that lays the given image files out as fixed-size square tiles, three to a row
 * in list order, with an OK button below them. Everything is created in showImages, which sets the
 * content and then shows the dialog. Pressing OK dismisses the dialog and then calls the listener
 * given to the constructor.
 */
package com.talrolix.imagecutapp.widget.preview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Shows the saved tiles in a grid of three columns, in their order, with a confirm button.
 */
public class PreviewDialog extends Dialog {

    public interface OnConfirmListener {
        void onConfirm();
    }

    private final OnConfirmListener listener;

    public PreviewDialog(Context context, OnConfirmListener listener) {
        super(context);
        this.listener = listener;
    }

    public void showImages(List<String> paths) {
        Context context = getContext();
        // Each tile is a quarter of the screen width, so a row of three fills three quarters of
        // it; a 1080-pixel-wide screen gives 270-pixel tiles.
        int tileSize = context.getResources().getDisplayMetrics().widthPixels / 4;
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        for (String path : paths) {
            ImageView image = new ImageView(context);
            image.setPadding(2, 2, 2, 2);
            image.setImageBitmap(BitmapFactory.decodeFile(path));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = tileSize;
            params.height = tileSize;
            grid.addView(image, params);
        }
        Button confirm = new Button(context);
        confirm.setText("OK");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the listener runs, so the listener always finds it
                // already dismissed.
                dismiss();
                listener.onConfirm();
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(grid);
        layout.addView(confirm);
        setContentView(layout);
        show();
    }
}
