package com.norlerio.library.tracking.sdk.walker;

/**
 * Where a view stands among the tracked views.
 */
public enum ViewState
{
    ROOT_VIEW, OBSTRUCTION_VIEW, UNDERLYING_VIEW
}
