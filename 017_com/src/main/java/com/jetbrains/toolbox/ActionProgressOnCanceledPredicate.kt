/*
 * Returns false only when the state is both canceled and finished.
 */
package com.jetbrains.toolbox

private class ActionProgressOnCanceledPredicate : suspend (ProgressState) -> Boolean {
    override suspend fun invoke(state: ProgressState): Boolean = !state.isCanceled || !state.isFinished
}
