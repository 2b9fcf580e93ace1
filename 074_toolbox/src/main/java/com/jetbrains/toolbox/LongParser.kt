/*
 * Parses text to Long and keeps null as null; malformed text throws.
 */
package com.jetbrains.toolbox

internal object LongParser : (String?) -> Long? {

    override operator fun invoke(value: String?) = value?.toLong()
}
