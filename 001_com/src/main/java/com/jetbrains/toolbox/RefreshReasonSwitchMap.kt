/*
 * Maps each RefreshReason ordinal to a fixed case number for branching, leaving every unlisted
 * reason at 0.
 */
package com.jetbrains.toolbox

/**
 * Case numbers used by `when` branches over [RefreshReason].
 */
class RefreshReasonSwitchMap {
    companion object {
        @JvmField
        val `$SwitchMap$com$jetbrains$toolbox$RefreshReason`: IntArray = IntArray(RefreshReason.values().size).apply {
            // Keyed by ordinal, so reordering the enum keeps USER_REQUEST at case 1.
            this[RefreshReason.USER_REQUEST.ordinal] = 1
            this[RefreshReason.LOCAL_FEED_UPDATED.ordinal] = 2
            this[RefreshReason.PROJECTS_DETECTED.ordinal] = 3
        }
    }
}
