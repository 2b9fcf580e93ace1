/*
 * Accepts a NamedValue whose name exactly equals the given name, compared case-sensitively with
 * String equality.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

/**
 * Matches a [NamedValue] by its name.
 */
internal class NameMatchPredicate<T>(
  private val owner: NamedValueFinder,
  private val name: String,
  private val api: Guard,
) : Predicate<NamedValue> {

  override fun test(value: NamedValue): Boolean {
    return value.name == name
  }
}
