/*
 * Three media kinds, each carrying a lowercase name, a default file extension and a default MIME
 * type; fromName turns a string into a kind, and isValidMediaMimeType checks only a MIME prefix.
 */
package com.zenratix.dashen.bean;

import android.text.TextUtils;

import com.zenratix.dashen.exceptions.SaveMediaException;

public enum MediaType {
    IMAGE("image", "jpg", "image/jpeg"),
    VIDEO("video", "mp4", "video/mp4"),
    AUDIO("audio", "mp3", "audio/mpeg");

    private String name;

    private String defaultExt;

    private String defaultMimeType;

    MediaType(String name, String defaultExt, String defaultMimeType) {
        this.name = name;
        this.defaultExt = defaultExt;
        this.defaultMimeType = defaultMimeType;
    }

    public String getName() {
        return name;
    }

    public String getDefaultExt() {
        return defaultExt;
    }

    public String getDefaultMimeType() {
        return defaultMimeType;
    }

    /**
     * Matches case-insensitively, so "Video" gives VIDEO; null, empty or unmatched input such as
     * "pdf" throws the same SaveMediaException.
     */
    public static MediaType fromName(String name) throws SaveMediaException {
        if (TextUtils.isEmpty(name)) {
            throw new SaveMediaException("Unknown Type", "Unknown Media Type");
        }
        for (MediaType type : MediaType.values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new SaveMediaException("Unknown Type", "Unknown Media Type");
    }

    public static boolean isValidMediaMimeType(String mimeType) {
        // "video/mp4" passes and "application/ogg" fails; null or empty returns false before
        // startsWith runs.
        return !TextUtils.isEmpty(mimeType) && (mimeType.startsWith("video") || mimeType.startsWith("image") || mimeType.startsWith("audio"));
    }
}
