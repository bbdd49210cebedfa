package com.talrolix.imagecutapp.storage;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {

    /**
     * Writes a quality-100 JPEG into the folder under external storage, creating the folder if
     * needed. Returns the file's path, or null if writing fails.
     */
    public static String saveBitmap(Bitmap bitmap, String fileName) {
        File rootFile = new File(Environment.getExternalStorageDirectory() + "/pictures/九宫格/");
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        String savePath = null;
        FileOutputStream fileOutputStream = null;
        try {
            savePath = rootFile.getPath() + "/" + fileName;
            fileOutputStream = new FileOutputStream(savePath);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
                throw new IOException("compress failed: " + savePath);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            System.out.println("saveBmp is here");
        } catch (Exception e) {
            e.printStackTrace();
            savePath = null;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
        return savePath;
    }
}
