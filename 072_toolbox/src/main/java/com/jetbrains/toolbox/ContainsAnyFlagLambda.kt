/*
 * Callback that sets a shared boolean to true once a received value contains any listed pattern,
 * then stops checking.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal class ContainsAnyFlagLambda(
    private val matched: Ref.BooleanRef,
    private val patterns: List<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        if (!matched.element) {
            if (patterns.any { value.contains(it) }) {
                matched.element = true
            }
        }
    }
}
