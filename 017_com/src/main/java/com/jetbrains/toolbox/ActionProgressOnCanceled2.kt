/*
 * Returns false only when the progress state is both canceled and finished, and true otherwise.
 */
package com.jetbrains.toolbox

suspend fun onCanceledPredicate(state: ProgressState): Boolean {
  return !state.isCanceled || !state.isFinished
}
