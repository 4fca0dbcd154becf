package com.zenmerel.boan.sdk;

import okhttp3.MediaType;

public class HttpMediaType {
    final MediaType mediaType;

    HttpMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Null when the text is not a media type.
     */
    public static HttpMediaType parse(String text) {
        MediaType mediaType = MediaType.parse(text);
        return mediaType == null ? null : new HttpMediaType(mediaType);
    }
}
