/*
 * Returns true while the progress state has not finished, false once it has.
 */
package com.jetbrains.toolbox

private class ActionProgressAwaitFinishPredicate : suspend (ProgressState) -> Boolean {
    override suspend fun invoke(state: ProgressState): Boolean = !state.isFinished
}
