/*
 * Accepts strings that equal the expected value once both sides are whitespace-trimmed.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class TrimEqualsPredicate<T>(private val expected: String) : Predicate<String> {
  override fun test(s: String): Boolean {
    return s.trim() == expected.trim()
  }
}
