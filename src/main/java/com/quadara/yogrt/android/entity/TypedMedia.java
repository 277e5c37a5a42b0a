package com.quadara.yogrt.android.entity;

import retrofit.mime.TypedByteArray;

/**
 * A multipart file part: retrofit's byte array part with a file name, which goes into the part's
 * Content-Disposition.
 */
public class TypedMedia extends TypedByteArray {
    private final String fileName;

    public TypedMedia(String mimeType, byte[] bytes, String fileName) {
        super(mimeType, bytes);
        // TypedByteArray itself gives no file name, so without this override the part has no
        // filename.
        this.fileName = fileName;
    }

    @Override
    public String fileName() {
        return fileName;
    }
}
