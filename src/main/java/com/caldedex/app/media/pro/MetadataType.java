/*
 * Cast metadata kinds; toMediaInfo sends their ordinals as metadata_type and as the schedule type.
 */
package com.caldedex.app.media.pro;

public enum MetadataType {
    MEDIA_TYPE_RADIO_SHOW   (0),
    MEDIA_TYPE_TRACK        (1),
    MEDIA_TYPE_TV_SHOW      (2),
    MEDIA_TYPE_SCHEDULE     (3);

    private final int code;

    private MetadataType(int code) {
        this.code = code;
    }
}
