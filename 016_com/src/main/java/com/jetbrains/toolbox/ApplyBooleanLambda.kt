/*
 * Callback that stores its captured flag on a State through setBeta.
 */
package com.jetbrains.toolbox

private class ApplyBooleanLambda(private val flag: Boolean) : (State) -> Unit {
    override fun invoke(state: State) = apply(state)

    fun apply(state: State) {
        state.setBeta(flag)
    }
}
