package com.jetbrains.toolbox

import java.util.function.Predicate

/**
 * A [Predicate] that returns true when the trimmed argument
 * contains [needle].
 */
class SubstringPredicate(private val needle: String) : Predicate<String> {

  override fun test(arg: String): Boolean =
    arg.trim().contains(needle)
}
