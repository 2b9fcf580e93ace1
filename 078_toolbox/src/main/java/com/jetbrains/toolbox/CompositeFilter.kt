package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

// Accepts a value only if every one of the given filters accepts it.
internal class CompositeFilter(@NotNull private vararg val filters: RecordFilter) : RecordFilter() {
    override fun accepts(@NotNull s: String): Boolean {
        for (it in filters) {
            if (!it.accepts(s)) return false;
        }
        return true;
    }
}
