/*
 * Sets a shared boolean holder to true once any string passed in contains a keyword.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal class KeywordFlagUpdater(
    private val stateHolder: Ref.BooleanRef,
    private val keywords: List<String>,
) : (String) -> Unit {
    override operator fun invoke(p1: String) {
        containsAnyKeyword(p1)
    }

    fun containsAnyKeyword(s: String) {
        // Once the flag is true, the scan is skipped and the flag is never reset. With keyword
        // "ab", the input "xaby" sets it. An empty keyword list never does.
        if (!stateHolder.element && keywords.any { s.contains(it) }) stateHolder.element = true
    }
}
