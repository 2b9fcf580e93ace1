/*
 * Matches strings equal to the expected one after trimming both; a null expected throws.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

class TrimEqualsPredicate<T>(val expected: String?) : Predicate<String> {
    override fun test(s: String): Boolean {
        var s = s
        s = s.trim()
        return s == expected!!.trim()
    }
}
