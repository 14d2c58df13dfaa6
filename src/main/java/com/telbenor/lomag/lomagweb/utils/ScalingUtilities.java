package com.telbenor.lomag.lomagweb.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Scales photos down to a size limit, keeping their aspect ratio.
 */
public class ScalingUtilities {

    /**
     * FIT: the whole picture fits inside the requested width and height.
     */
    public enum ScalingLogic {
        FIT
    }

    /**
     * Decodes the file subsampled by a whole factor, so that it still covers the requested size:
     * a photo larger than that size stays larger than it.
     */
    public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = options.outWidth * dstHeight > options.outHeight * dstWidth
                ? (options.outWidth - 1) / dstWidth : (options.outHeight - 1) / dstHeight;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        int width = unscaledBitmap.getWidth();
        int height = unscaledBitmap.getHeight();
        if (width * dstHeight > height * dstWidth) {
            return Bitmap.createScaledBitmap(unscaledBitmap, dstWidth, Math.max(1, height * dstWidth / width), true);
        }
        return Bitmap.createScaledBitmap(unscaledBitmap, Math.max(1, width * dstHeight / height), dstHeight, true);
    }
}
