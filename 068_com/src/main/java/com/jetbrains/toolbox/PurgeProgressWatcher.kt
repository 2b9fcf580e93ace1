/*
 * When invoked, registers a callback so that canceling the outer progress also cancels the
 * sub-progress.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

private class PurgeProgressWatcher(private val progress: ActionProgress, private val subLifetime: ActionProgress) {
  @Suppress("UNUSED")
  suspend operator fun invoke(scope: CoroutineScope) {
    progress.onCanceled { subLifetime.cancel() }
  }
}
