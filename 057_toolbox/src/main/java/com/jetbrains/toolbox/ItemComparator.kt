/*
 * Orders feed items by comparing their base items with the comparator from ToolboxItem.Companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem

internal object ItemComparator : Comparator<FeedItem> {
    override fun compare(o1: FeedItem, o2: FeedItem): Int {
        return ToolboxItem.Companion.comparator().compare(o1.getBaseItem(), o2.getBaseItem())
    }
}
