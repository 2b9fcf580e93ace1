package com.jetbrains.toolbox

import java.util.function.BiFunction

// Appends the candidate to the list already stored for a name, or starts a new list.
internal class ConflictMerger(private val candidate: AppItem) : BiFunction<String, List<AppItem>?, List<AppItem>> {
    override fun apply(name: String, existing: List<AppItem>?): List<AppItem> {
        return existing?.plus(candidate) ?: listOf(candidate)
    }
}
