package com.jetbrains.toolbox.ui.window

/**
 * Only contains settings that are cheap and safe to frequently query
 * Does not block. Does not make any calls to a xxxViewModel
 */
private data class PartialInternalSettings(val wideMode: Boolean, val frameFreezeDetectEnabled: Boolean)
