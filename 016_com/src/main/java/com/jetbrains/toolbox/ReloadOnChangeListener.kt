/*
 * Reloads the given UpdateManager on every state change and ignores the previous and current
 * states.
 */
package com.jetbrains.toolbox

internal class ReloadOnChangeListener(private val outer: UpdateManager) : (Pair<State, State>) -> Unit {

    override fun invoke(it: Pair<State, State>) {
        UpdateManager.reload(outer)
    }
}
