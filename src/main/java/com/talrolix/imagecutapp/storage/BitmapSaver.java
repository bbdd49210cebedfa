package com.talrolix.imagecutapp.storage;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapSaver {

    /**
     * Writes a quality-100 JPEG into the folder under external storage, creating the folder if
     * needed. The path is set before the stream opens, so it is returned even if writing then
     * fails.
     */
    public static String saveBitmap(Bitmap bitmap, String fileName) {
        File rootFile = new File(Environment.getExternalStorageDirectory() + "/pictures/九宫格/");
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        String savePath = null;
        try {
            savePath = rootFile.getPath() + "/" + fileName;
            FileOutputStream fileOutputStream = new FileOutputStream(savePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            System.out.println("saveBmp is here");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return savePath;
    }
}
