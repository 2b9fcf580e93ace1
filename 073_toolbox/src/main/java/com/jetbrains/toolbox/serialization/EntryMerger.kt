/*
 * Acts as a remapping function. It stores an AppChannelInfo built from first and second as the
 * default open item, updating the existing ToolboxItem in place or creating one when none exists.
 */
package com.jetbrains.toolbox.serialization

import java.util.function.BiFunction

internal class EntryMerger<T, U, R>(val first: String, val second: String) :
    BiFunction<String, ToolboxItem?, ToolboxItem?> {

    override fun apply(key: String, current: ToolboxItem?): ToolboxItem? {
        val info = AppChannelInfo(
            first,
            second
        )
        return current?.apply {
            setDefaultOpenItem(info)
        } ?: ToolboxItem(
            defaultOpenItem = info
        )
    }
}
