/*
 * Base for filters that decide by an application type string. Each list helper takes the type from
 * a Chunk, ToolboxItem or FeedItem, asks the subclass's accepts, and returns the matching entries
 * in their original order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Chunk
import com.jetbrains.toolbox.model.ToolboxItem

/**
 * The internal constructor means subclasses can only be declared inside this module.
 */
abstract class ApplicationFilter internal constructor() {
    private fun acceptsApplication(item: Chunk): Boolean = accepts(item.applicationType())

    fun filterVersions(list: List<ToolboxItem>): List<ToolboxItem> = list.filter { acceptsVersion(it) }

    fun filterApplications(list: List<Chunk>): List<Chunk> {
        return list.filter { acceptsApplication(it) }
    }

    fun filterItems(list: List<FeedItem>): List<FeedItem> {
        return list.filter { acceptsItem(it) }
    }

    private fun acceptsVersion(item: ToolboxItem): Boolean {
        return accepts(item.applicationType())
    }

    private fun acceptsItem(item: FeedItem): Boolean {
        return accepts(item.applicationType())
    }

    /**
     * The single decision point: all three list helpers route every entry through this method.
     */
    abstract fun accepts(applicationType: String): Boolean
}
