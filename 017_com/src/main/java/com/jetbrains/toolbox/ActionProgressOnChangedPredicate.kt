/*
 * Returns true until the progress state reports that it has finished.
 */
package com.jetbrains.toolbox

private class ActionProgressOnChangedPredicate : suspend (ProgressState) -> Boolean {
    override suspend fun invoke(state: ProgressState): Boolean = !state.isFinished
}
