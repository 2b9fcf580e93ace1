/*
 * Declares a contract that exposes feed items split into three lists, whose elements may be null.
 */
package com.jetbrains.toolbox

interface GroupedItems {
    fun getPrimaryItems(): List<FeedItem?>
    fun getSecondaryItems(): List<FeedItem?>
    fun getTertiaryItems(): List<FeedItem?>
}
