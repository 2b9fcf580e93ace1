/*
 * Ignores the key and returns a new, empty insertion-ordered LinkedHashSet on each call.
 */
package com.jetbrains.toolbox

import java.util.function.Function

internal object EmptyLinkedSetFunction : Function<String, Set<String>> {

    override fun apply(key: String): Set<String> {
        return LinkedHashSet()
    }
}
