/*
 * Media categories, each carrying an integer code equal to its ordinal.
 */
package com.caldedex.app.media.pro;

public enum MediaCategory {
    UNKNOWN (0),
    RADIO   (1),
    TV      (2),
    AV      (3),
    MOVIE   (4),
    MUSIC   (5),
    REMOTE  (6);

    private final int code;

    private MediaCategory(int code) {
        this.code = code;
    }
}
