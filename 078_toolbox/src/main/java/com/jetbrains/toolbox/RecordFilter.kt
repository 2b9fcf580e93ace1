/*
 * Subclasses define acceptance on a single string key, and the three public methods filter lists
 * of AppInfoLite, Item and Checks by passing each record's key() to it. The private overload is
 * picked by static type, and each method returns a new list.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Checks
import com.jetbrains.toolbox.Item
import com.jetbrains.toolbox.AppInfoLite
import org.jetbrains.annotations.NotNull

internal abstract class RecordFilter {
    @NotNull
    fun filterRules(@NotNull list: List<AppInfoLite>): List<AppInfoLite> =
        list.filter { accepts(it) }

    @NotNull
    fun filterEntries(@NotNull list: List<Item>): List<Item> =
        list.filter { accepts(it) }

    @NotNull
    fun filterCandidates(@NotNull list: List<Checks>): List<Checks> =
        list.filter { accepts(it) }

    abstract fun accepts(@NotNull s: String): Boolean

    private fun accepts(item: Item): Boolean = accepts(item.key())

    private fun accepts(rule: AppInfoLite): Boolean = accepts(rule.key())

    private fun accepts(candidate: Checks): Boolean = accepts(candidate.key())
}
