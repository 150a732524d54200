package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

public class Utils {

    /**
     * Decodes the photo subsampled by the largest power of two that keeps it at least as large as
     * width x height; null when the file cannot be decoded.
     */
    public static Bitmap getThumbnailFromPath(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing or undecodable file yields no positive size from the bounds-only pass.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Example: 800 x 700 asked at 200 x 200. Size 2 gives 400 x 350 and passes. Size 4 gives
        // 200 x 175, which is below 200, so the sample size stays 2.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        // Fresh options, so inJustDecodeBounds is off and the pixels are really decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns the path of a new, not yet existing file with the given extension in folderName of
     * the app's pictures storage, creating the folder.
     */
    public static String getFullFileName(Context context, String folderName, String extension) {
        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folderName);
        folder.mkdirs();
        String name = "IMG_" + System.currentTimeMillis();
        File file = new File(folder, name + "." + extension);
        // Two calls in the same millisecond would share a name; a numeric suffix keeps the
        // returned path new.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name + "_" + i + "." + extension);
        }
        return file.getAbsolutePath();
    }
}
