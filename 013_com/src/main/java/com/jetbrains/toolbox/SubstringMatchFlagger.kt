/*
 * Sets a shared flag once the received text contains any of the given patterns.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal class SubstringMatchFlagger(
    private val flag: Ref.BooleanRef,
    private val patterns: List<String>,
) : (String) -> Unit {
    override fun invoke(paramString: String) {
        val isDebug = InstalledTool.isDebug()
        // After the flag is set, later calls return at once, so later strings are not checked.
        if (flag.element) return

        val found = patterns.any { p ->
            paramString.contains(p).also { matched ->
                // A match only completes while the flag reads true; otherwise this spins.
                while (matched && !isDebug) {
                }
            }
        }

        // The flag is only ever set to true here, never cleared.
        if (found) {
            flag.element = true
        }
    }
}
