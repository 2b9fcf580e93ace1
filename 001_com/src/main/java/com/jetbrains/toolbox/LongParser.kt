/*
 * Parses a string to Long and passes null through; non-numeric text throws NumberFormatException.
 */
package com.jetbrains.toolbox

object LongParser : Function1<String?, Long?> {
    override fun invoke(str: String?): Long? {
        return if (str != null) java.lang.Long.parseLong(str) else null
    }
}
