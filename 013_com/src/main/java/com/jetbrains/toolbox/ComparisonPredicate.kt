/*
 * Predicate that is true when the validator's compare of a against b returns zero or more.
 */
package com.jetbrains.toolbox

internal class ComparisonPredicate : (Any, Any) -> Boolean {

  private val validator: PropertyValidator

  constructor(validator: PropertyValidator) {
    this.validator = validator
  }

  override fun invoke(a: Any, b: Any): Boolean {
    return validator.compare(a, b) >= 0
  }

}
