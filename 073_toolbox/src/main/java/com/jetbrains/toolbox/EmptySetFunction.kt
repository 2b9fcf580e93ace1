package com.jetbrains.toolbox

import java.util.function.Function

/** Function converting anything into a new empty set.  */
internal object EmptySetFunction : Function<String, Set<String>> {
    override fun apply(s: String): Set<String> {
        return LinkedHashSet()
    }
}
