/*
 * Accepts strings whose whitespace-trimmed form ends with the suffix; the suffix itself is not
 * trimmed.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class SuffixPredicate<T>(private val suffix: String) : Predicate<String> {
  override fun test(s: String): Boolean {
    return s.trim().endsWith(suffix)
  }
}
