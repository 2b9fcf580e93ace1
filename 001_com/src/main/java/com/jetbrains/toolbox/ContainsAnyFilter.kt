/*
 * Latches the shared boolean to true once any visited string contains one of the patterns, and it
 * never resets it.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal class ContainsAnyFilter(
    private val state: Ref.BooleanRef,
    private val patterns: List<String>
) : (String) -> Unit {
    fun matchAny(s: String) {
        if (!state.element && patterns.any { s.contains(it) }) {
            state.element = true
        }
    }

    override fun invoke(p1: String) {
        matchAny(p1)
    }
}
