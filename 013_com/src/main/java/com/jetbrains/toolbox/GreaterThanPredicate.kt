package com.jetbrains.toolbox

/**
 * True when the validator ranks the first value above the second.
 */
internal class GreaterThanPredicate(private val validator: PropertyValidator) : (Any, Any) -> Boolean {
    override fun invoke(a: Any, b: Any): Boolean = validator.compare(a, b) > 0
}
