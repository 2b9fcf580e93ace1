/*
 * Keeps a value only when AppState.instance does not match it.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

internal class ExcludeFilter : RecordFilter() {
    override fun accepts(@NotNull s: String): Boolean = !AppState.instance.matches(s)
}
