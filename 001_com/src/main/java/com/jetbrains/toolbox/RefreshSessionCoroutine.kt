/*
 * Dispatches the source held by a SyncItemsCoroutine to its owner's state holder whenever
 * refreshSession runs.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal class RefreshSessionCoroutine(
  private val syncItems: SyncItemsCoroutine
) {
  suspend fun CoroutineScope.refreshSession() {
    syncItems.owner.getStateHolder().dispatch(syncItems.source)
  }
}
