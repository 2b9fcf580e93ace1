/*
 * Maps null to null and parses anything else, throwing NumberFormatException on non-numeric text.
 */
package com.jetbrains.toolbox

internal object LongParser : (String?) -> Long? {
    override fun invoke(value: String?): Long? {
        return value?.toLong()
    }
}
