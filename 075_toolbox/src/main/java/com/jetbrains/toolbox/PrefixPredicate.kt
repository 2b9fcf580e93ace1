package com.jetbrains.toolbox

import java.util.function.Predicate

/**
 * Java Predicate function for prefix based filtering
 */
internal class PrefixPredicate<T>(private val prefix: String) : Predicate<String> {

    override fun test(text: String): Boolean = text.trim().startsWith(prefix)
}
