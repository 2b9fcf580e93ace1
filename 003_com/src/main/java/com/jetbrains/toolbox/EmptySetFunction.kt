/*
 * Maps any name to a new, empty LinkedHashSet and ignores the argument.
 */
package com.jetbrains.toolbox

import java.util.function.Function

internal object EmptySetFunction : Function<String, Set<String>> {

    override fun apply(name: String): Set<String> {
        return LinkedHashSet()
    }

}
