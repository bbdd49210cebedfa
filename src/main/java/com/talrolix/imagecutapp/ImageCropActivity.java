package com.talrolix.imagecutapp;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;

import com.talrolix.imagecutapp.crop.FaceCropHelper;
import com.talrolix.imagecutapp.crop.view.CropBitmapLoader;
import com.talrolix.imagecutapp.crop.view.CropImageView;
import com.talrolix.imagecutapp.storage.BitmapSaver;
import com.talrolix.imagecutapp.widget.preview.LoadingDialog;
import com.talrolix.imagecutapp.widget.preview.PreviewDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageCropActivity extends Activity {

    private CropImageView cropView;
    private Bitmap bitmap;
    private FaceCropHelper cropHelper;
    private LoadingDialog progressDialog;
    private String imagePath;

    /**
     * Bound to the main looper so the save thread can post UI work. Message 1 dismisses the
     * loading dialog. Message 2 shows the saved tile paths in a preview that finishes this
     * activity on confirm.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    progressDialog.dismiss();
                    break;
                case 2:
                    List<String> list = (List<String>) msg.obj;
                    PreviewDialog previewDialog = new PreviewDialog(ImageCropActivity.this, new PreviewDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            ImageCropActivity.this.finish();
                        }
                    });
                    previewDialog.showImages(list);
                    break;
            }
        }
    };
    /**
     * Written from the save thread. It holds the intermediate file name "temp.<extension>".
     */
    private String tempName;

    /**
     * Crops the image, saves the crop to a temp file, reloads it, cuts it into a 3x3 grid and
     * writes each tile. All file work runs off the main thread.
     */
    private void saveCroppedImages() {
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For example, "/sdcard/a/photo.jpg" gives "photo" and "jpg". A name without a
                // "." keeps all of it and takes "jpg".
                String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
                int dot = fileName.lastIndexOf(".");
                String originalName = dot < 0 ? fileName : fileName.substring(0, dot);
                String extensionName = dot < 0 ? "jpg" : fileName.substring(dot + 1);
                tempName = "temp." + extensionName;
                String savePath = BitmapSaver.saveBitmap(cropHelper.getCroppedBitmap(bitmap), tempName);
                if (savePath == null) {
                    handler.sendEmptyMessage(1);
                    return;
                }
                // Tiles are cut from the reloaded JPEG copy, not from the in-memory crop.
                Bitmap bitmap = BitmapFactory.decodeFile(savePath);
                List<ImageTile> imageTiles = ImageSlicer.splitBitmap(bitmap, 3, 3);
                try {
                    File rootFile = new File(Environment.getExternalStorageDirectory() + "/pictures/九宫格/");
                    List<String> list = new ArrayList<>();
                    if (!rootFile.exists()) {
                        rootFile.mkdirs();
                    }
                    for (int i = 0; i < imageTiles.size(); i++) {
                        // Tiles are named by original name plus index 0 to 8, such as
                        // "photo0.jpg". The data is always JPEG whatever the extension says.
                        File file = new File(rootFile, originalName + i + "." + extensionName);
                        FileOutputStream out = new FileOutputStream(file);
                        boolean written = imageTiles.get(i).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        if (!written) {
                            throw new IOException("compress failed: " + file);
                        }
                        list.add(file.getAbsolutePath());
                        // Asks the media scanner to index each tile so it shows up in gallery
                        // apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                                .setData(Uri.fromFile(file)));
                    }
                    // Both messages run on the main thread in order, so the dialog closes before
                    // the preview opens.
                    handler.sendEmptyMessage(1);
                    Message message = Message.obtain();
                    message.obj = list;
                    message.what = 2;
                    handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On this failure only the dialog is dismissed and no preview appears.
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * On API 23 and later, write permission must be granted at runtime. If it is missing, the save
     * resumes from onRequestPermissionsResult with request code 100.
     */
    public void onClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return;
            }
        }
        saveCroppedImages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        progressDialog = new LoadingDialog(this);
        imagePath = getIntent().getStringExtra("path");
        boolean isImageRotated = getIntent().getBooleanExtra("isImageRotated", false);
        bitmap = CropBitmapLoader.loadBitmap(imagePath, 2000000);
        // The caller sets this when the media store orientation is 90. The pixels are turned 90
        // degrees clockwise so that crop coordinates match what is displayed.
        if (isImageRotated) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        cropView = findViewById(R.id.image);
        cropView.setImageBitmap(bitmap);
        cropView.setImageBitmapResetBase(bitmap, true);
        cropHelper = new FaceCropHelper(this, cropView);
        // This starts face detection, which reads the view's image matrix, so the view must
        // already hold the bitmap.
        cropHelper.setSourceBitmap(bitmap);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("裁剪");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 matches the request made in onClick.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveCroppedImages();
        }
    }
}
