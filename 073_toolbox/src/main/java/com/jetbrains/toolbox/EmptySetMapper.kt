package com.jetbrains.toolbox

import java.util.function.Function

internal object EmptySetMapper : Function<String, Set<String>> {
    /** Maps all values to a new empty set  */
    override fun apply(s: String): Set<String> {
        return LinkedHashSet()
    }
}
