/*
 * Origins a media item can have; each code equals its ordinal, which MediaItem2 stores as
 * itemSource.
 */
package com.caldedex.app.media.pro;

public enum ItemSource {
    UNKNOWN (0),
    FROM_EXTERNAL (1),
    INTERNAL_SQL_FAVORITE (2),
    INTERNAL_SQL_RECENT (3);

    private final int code;

    private ItemSource(int code) {
        this.code = code;
    }
}
