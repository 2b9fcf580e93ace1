package org.jetbrains.crystal.layout

/**
 * The scope of a [CollapsibleColumn]'s expanded content.
 */
interface CollapsibleColumnScope {
    /**
     * Scrolls the enclosing scrollable area so the whole column shows, when its bottom lies below
     * the visible area.
     */
    fun bringContentIntoView()
}
