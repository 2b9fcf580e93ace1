/*
 * Ties a NavigationTarget's attach count and layout to a node's lifecycle: attach counts up on the
 * key's target and copies the layout, detach counts down, and retarget moves the count when the
 * state or key changes.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.ui.Modifier

internal class NavigationTargetAttachNode(
    private var state: FocusNavigationState,
    private var key: Any,
    private var layout: NavigationLayout,
) : Modifier.Node() {

    override fun onAttach() {
        state.targetFor(key).apply {
            onAttach()
            layoutKey = layout.key
            columns = layout.columns
        }
    }

    override fun onDetach() {
        state.targetFor(key).onDetach()
    }

    fun retarget(
        newState: FocusNavigationState,
        newKey: Any,
        newLayout: NavigationLayout,
    ) {
        val targetChanged = newState !== state || newKey != key

        // Only an attached node holds a count, so it is released on the old target before
        // switching.
        if (targetChanged && isAttached) {
            state.targetFor(key).onDetach()
        }

        state = newState
        key = newKey
        layout = newLayout

        // The layout is copied even when only the layout changed.
        state.targetFor(key).apply {
            layoutKey = newLayout.key
            columns = newLayout.columns
        }

        if (targetChanged && isAttached) {
            state.targetFor(key).onAttach()
        }
    }
}
