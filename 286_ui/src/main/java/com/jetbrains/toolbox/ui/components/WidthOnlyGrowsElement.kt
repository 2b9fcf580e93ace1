/*
 * Supplies a stateless data-object modifier element; create builds a fresh WidthOnlyGrowsNode, and
 * update does nothing because the element holds nothing to copy onto existing nodes.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.node.ModifierNodeElement

private data object WidthOnlyGrowsElement : ModifierNodeElement<WidthOnlyGrowsNode>() {
    override fun create(): WidthOnlyGrowsNode = WidthOnlyGrowsNode()

    override fun update(node: WidthOnlyGrowsNode) = Unit

    override fun toString(): String {
        return "WidthOnlyGrowsElement"
    }
}
