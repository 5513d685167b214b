package com.britelix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Scales a picture file down to fit a box: it first decodes only the bounds, picks the largest
 * power-of-two sample size that keeps both sides at least the box size, decodes at that size, then
 * scales exactly to fit while keeping the aspect ratio. For a 4000x3000 photo and a 400x300 box
 * the sample grows to 8, giving 500x375, which is then scaled by 0.8 to 400x300. A picture that
 * already fits is returned as decoded, never enlarged.
 */
public class BitmapUtils {

    /** The picture scaled down to fit width x height, or null when there is no such file. */
    public static Bitmap createPictureThumbnail(String path, int width, int height) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || (bitmap.getWidth() <= width && bitmap.getHeight() <= height)) {
            return bitmap;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
