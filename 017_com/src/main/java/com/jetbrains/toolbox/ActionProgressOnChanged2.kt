/*
 * Returns true until the progress state finishes, regardless of cancellation.
 */
package com.jetbrains.toolbox

suspend fun onChangedPredicate(state: ProgressState): Boolean {
  return !state.isFinished
}
