/*
 * Nine constants naming dialog kinds; ordinals follow declaration order.
 */
package com.caldedex.app.view;

public enum DialogType {
    TYPE_ADD_FUNDS,
    UNKNOWN,
    TYPE_BLOCKED,
    TYPE_EXIT,
    TYPE_LOCATION_SERVICES,
    TYPE_UNINSTALL,
    TYPE_UPDATE_DOWNLOAD,
    TYPE_GO_TO_WEB,
    VERIFY
}
