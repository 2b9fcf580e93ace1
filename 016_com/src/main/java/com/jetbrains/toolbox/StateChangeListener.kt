/*
 * Refreshes the holder's manager only when a change flips isFirstRun. The value passed is read
 * fresh from the context, not taken from the pair.
 */
package com.jetbrains.toolbox

internal class StateChangeListener(private val outer: StateHolder,
                                   private val context: AppContext) : (Pair<State, State>) -> Unit {

    override fun invoke(it: Pair<State, State>) {
        val (prev, curr) = it
        if (prev.isFirstRun != curr.isFirstRun) {
            val s: Boolean = context.getCurrentState().isFirstRun
            StateHolder.getManager(outer).refresh(s)
        }
    }
}
