package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.quadara.yogrt.android.YogrtSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * getThumbnail halves the decoded size until both sides are at most this many pixels.
     */
    private static final int THUMBNAIL_SIZE = 512;

    /**
     * Null when the file can't be decoded as a picture.
     */
    public static Bitmap getBitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Downloads the picture at url; null when it can't be read. Runs on the caller's thread.
     */
    public static Bitmap getBitmap(Context context, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Null as well when the body is not a picture.
                return BitmapFactory.decodeStream(connection.getInputStream());
            } finally {
                // Disconnects after decoding has read the body, also when decoding throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "getBitmap " + url, e);
            return null;
        }
    }

    /**
     * The whole content of uri; null when it can't be read.
     */
    public static byte[] getByteFromUri(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads in 8 KB chunks; the whole content ends up in memory.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                return out.toByteArray();
            } finally {
                // Closed also when reading fails.
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "getByteFromUri " + uri, e);
            return null;
        }
    }

    public static Bitmap getThumbnail(Context context, Uri uri) {
        byte[] data = getByteFromUri(context, uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // A 3000 x 2000 picture goes 1, 2, 4, 8: at 8 both sides fit (375 x 250).
        while (options.outWidth / options.inSampleSize > THUMBNAIL_SIZE
                || options.outHeight / options.inSampleSize > THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Marks that an invitation code has been used: the folder FOLDER_REFERENCE_CODE in the app's
     * files directory exists from then on.
     */
    public static void saveReferenceCode() {
        // mkdirs answers false once the folder exists, and that answer is ignored, so repeated
        // calls change nothing.
        new File(YogrtSdk.mApplicationContext.getFilesDir(), ConstantYogrt.FOLDER_REFERENCE_CODE).mkdirs();
    }
}
