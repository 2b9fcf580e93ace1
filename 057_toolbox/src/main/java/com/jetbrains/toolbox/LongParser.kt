/*
 * Parses decimal text to Long, passing null through; invalid text throws NumberFormatException.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal object LongParser : Lambda<Long?>(1), Function1<String?, Long?> {

    override operator fun invoke(s: String?): Long? {
        return s?.toLong()
    }

}
