package com.jetbrains.toolbox

import java.util.function.BiFunction

/**
 * Acts as the remapping function that DuplicatePathGrouper passes to Map.compute, appending its
 * item to a key's list or starting a one-item list.
 */
internal class PathGroupMerger(val item: AppContext) : BiFunction<String, List<AppContext>?, List<AppContext>> {

    override fun apply(t: String, u: List<AppContext>?): List<AppContext> {
        if (u != null) {
            // The plus operator builds a new list rather than changing u.
            val merged = u + this.item
            if (merged != null) {
                return merged
            }
        }

        val single = listOf(this.item)
        return single
    }

}
