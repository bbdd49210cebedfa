package com.talrolix.imagecutapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.farmer.dexparser.startup.DexStarter;

public class StartActivity extends Activity {
    /**
     * Returns true only for an orientation of exactly 90. A value of 180 or 270, or a null cursor,
     * no row or no such column (which leave -1), gives false.
     */
    private boolean isImageRotated(Uri uri) {
        String[] orientationColumns = {MediaStore.Images.Media.ORIENTATION};
        Cursor cur = getContentResolver().query(uri, orientationColumns, null, null, null);
        int orientation = -1;
        if (cur != null) {
            int index = cur.getColumnIndex(orientationColumns[0]);
            if (cur.moveToFirst() && index >= 0) {
                orientation = cur.getInt(index);
            }
            cur.close();
        }
        if (orientation == 90) {
            return true;
        }
        return false;
    }

    private void pickImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results without data are ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 1) {
            Uri uri = data.getData();
            boolean isImageRotated = isImageRotated(uri);
            // URIs with an authority are resolved to a file path through the DATA column. URIs
            // without one use their path directly. ImageCropActivity needs a real file path
            // because it splits the name and decodes from disk.
            if (!TextUtils.isEmpty(uri.getAuthority())) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                int index = null == cursor ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String imgPath = index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
                if (null != cursor) {
                    cursor.close();
                }
                if (null == imgPath) {
                    // A null cursor, or no path in it, ends the pick here, and the crop screen is
                    // not opened.
                    Toast.makeText(this, "no found", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(this, ImageCropActivity.class);
                intent.putExtra("path", imgPath);
                intent.putExtra("isImageRotated", isImageRotated);
                startActivityForResult(intent, 2);
            } else {
                Intent intent = new Intent(this, ImageCropActivity.class);
                intent.putExtra("path", uri.getPath());
                intent.putExtra("isImageRotated", isImageRotated);
                startActivityForResult(intent, 2);
            }
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.choose_img) {
            // Same permission pattern as the crop screen: granting it resumes pickImage through
            // request code 100.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean hasPermission = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);
                if (!hasPermission) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    return;
                }
            }
            pickImage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DexStarter.start(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage();
        }
    }

}
