package com.jetbrains.toolbox.ui.navigation

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester

/**
 * Stable source of focus and scroll targets for one focusable row.
 *
 * Its [focusRequester] and [bringIntoViewRequester] remain stable.
 */
class NavigationTarget internal constructor(
    private val key: Any,
) {
    /** Moves real focus to the row's focus node. */
    val focusRequester = FocusRequester()

    /** Lets a parent scrollable bring the row into its viewport. */
    val bringIntoViewRequester = BringIntoViewRequester()

    var layoutKey: Any = DefaultNavigationLayoutKey
        internal set
    var columns: Int = 1
        internal set

    /**
     * Counts active nodes, because more than one node may attach with the same key.
     */
    private var attachCount = 0

    /** Whether at least one Compose node for this row is currently active. */
    val isAttached: Boolean
        get() = attachCount > 0

    internal fun onAttach() {
        attachCount += 1
    }

    internal fun onDetach() {
        // Stops at zero so an extra detach cannot make the count negative.
        if (attachCount > 0) attachCount -= 1
    }
}
