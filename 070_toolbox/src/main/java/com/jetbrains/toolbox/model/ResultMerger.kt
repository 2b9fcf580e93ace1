/*
 * Sets defaultOpenItem to an ApplicationChannel of first and second, either updating current in
 * place or, when current is null, creating an ItemSettings that holds just that channel.
 */
package com.jetbrains.toolbox.model

import java.util.function.BiFunction

internal class ResultMerger<T, U, R>(val first: String, val second: String) :
    BiFunction<String, ItemSettings?, ItemSettings?> {
    override fun apply(key: String, current: ItemSettings?): ItemSettings? {
        val channel = ApplicationChannel(first, second)
        val result: ItemSettings = current?.apply {
            defaultOpenItem = channel
        } ?: ItemSettings(defaultOpenItem = channel)
        return result
    }
}
