/*
 * Parses decimal text to a Long and passes null through; malformed text throws
 * NumberFormatException.
 */
package com.jetbrains.toolbox

private object LongParser : (String?) -> Long? {
    override fun invoke(s: String?): Long? = if(s != null) java.lang.Long.parseLong(s) else null
}
