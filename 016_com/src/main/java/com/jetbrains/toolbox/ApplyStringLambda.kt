package com.jetbrains.toolbox

private class ApplyStringLambda(private val value: String) : (State) -> Unit {
    override fun invoke(state: State) = apply(state)

    fun apply(state: State) {
        state.clearFolder(value)
    }
}
