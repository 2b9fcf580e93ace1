/*
 * Returns true while the given progress state is unfinished, and false once it finishes.
 */
package com.jetbrains.toolbox

suspend fun awaitFinishPredicate(state: ProgressState): Boolean {
  return !state.isFinished
}
