/*
 * Lets a caller ask one dialog for answers repeatedly. Each request publishes a callback into the
 * shared state flow and suspends until the UI invokes it with a result. Close completes the shared
 * closed signal.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.manager.AuthenticationDialogResult
import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MultipleAnswerDialogHandleImpl(
  private val inputRequestFlow: MutableStateFlow<((AuthenticationDialogResult) -> Unit)?>,
  private val closed: CompletableDeferred<Unit>
) : MultipleAnswerDialogHandle {
  /**
   * Serializes requests so only one callback is published at a time; a later request waits until
   * the earlier one is answered.
   */
  private val requestMutex: Mutex = Mutex()

  override suspend fun request(): AuthenticationDialogResult {
    return requestMutex.withLock {
      // Publishes a one-shot callback and waits until the UI answers through it
      val completableDeferred = CompletableDeferred<AuthenticationDialogResult>()
      // Clearing the flow before completing hides the answered request from the UI.
      inputRequestFlow.value = {
        inputRequestFlow.value = null
        completableDeferred.complete(it)
      }
      completableDeferred.await()
    }
  }

  override suspend fun close() {
    closed.complete(Unit)
  }
}
