/*
 * Callback that sets the shared boolean ref to true once a path contains any pattern, and never
 * sets it back.
 */
package com.jetbrains.toolbox

internal class FlagSetter(
    private val flag: kotlin.jvm.internal.Ref.BooleanRef,
    private val patterns: List<String>,
) : kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(path: String) {
        if (!flag.element && patterns.any { path.contains(it) }) {
            flag.element = true
        }
    }
}
