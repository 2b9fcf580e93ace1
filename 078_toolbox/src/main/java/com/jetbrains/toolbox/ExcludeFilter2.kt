/*
 * Keeps a value only when FileOps2.instance does not match it.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

internal class ExcludeFilter2 : RecordFilter() {
    override fun accepts(@NotNull s: String): Boolean = !FileOps2.instance.matches(s)
}
