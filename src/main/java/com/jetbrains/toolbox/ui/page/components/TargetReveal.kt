package com.jetbrains.toolbox.ui.page.components

/**
 * How a page's navigation brings an item into view before focusing it: [Composed] for content whose items are all
 * composed, [Virtualized] for a lazy list or grid whose items scroll out of composition.
 */
sealed interface TargetReveal {
    /** Brings the item with the given key into view. */
    class Composed(val bringIntoView: suspend (Any) -> Unit) : TargetReveal

    /**
     * [visibleKeys] gives the keys of the items now composed, [scrollToItem] scrolls to an item index, and [columns]
     * gives the current column count.
     */
    class Virtualized(
        val visibleKeys: () -> List<Any>,
        val scrollToItem: suspend (Int) -> Unit,
        val columns: () -> Int?,
    ) : TargetReveal
}
