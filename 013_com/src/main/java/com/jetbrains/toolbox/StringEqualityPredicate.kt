package com.jetbrains.toolbox

/**
 * Predicate that checks whether the two arguments' toString results are equal.
 */
internal object StringEqualityPredicate : (Any, Any) -> Boolean {

  override fun invoke(a: Any, b: Any): Boolean = a.toString() == b.toString()

}
