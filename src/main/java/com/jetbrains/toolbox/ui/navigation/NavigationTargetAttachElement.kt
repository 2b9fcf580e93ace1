/*
 * Supplies the Compose modifier element that creates or updates a NavigationTargetAttachNode for
 * one state, key and layout.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.ui.node.ModifierNodeElement

internal class NavigationTargetAttachElement(
    private val state: FocusNavigationState,
    private val key: Any,
    private val layout: NavigationLayout,
) : ModifierNodeElement<NavigationTargetAttachNode>() {

    override fun create(): NavigationTargetAttachNode =
        NavigationTargetAttachNode(
            state = state,
            key = key,
            layout = layout,
        )

    /**
     * Compose calls this instead of create when an unequal element replaces one at the same
     * position, so the existing node retargets.
     */
    override fun update(node: NavigationTargetAttachNode) {
        node.retarget(state, key, layout)
    }

    /**
     * State is compared by identity and key and layout by equals, so equal elements skip update.
     */
    override fun equals(other: Any?): Boolean =
        other is NavigationTargetAttachElement &&
            other.state === state &&
            other.key == key &&
            other.layout == layout

    override fun hashCode(): Int =
        ((state.hashCode() * 31) + key.hashCode()) * 31 + layout.hashCode()
}
