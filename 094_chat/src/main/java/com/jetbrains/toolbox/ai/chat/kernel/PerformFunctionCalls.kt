/*
 * Runs the requested function calls one at a time, waiting for each call's update watcher to
 * finish before starting the next. Each call is finished in storage whatever its outcome.
 * Cancellation marks the call cancelled and ends the loop, while other errors mark it failed and
 * the loop moves on.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

internal suspend fun performFunctionCall(
  functionsToCall: List<ChatMessage.FunctionCall>,
  storage: ChatStorageEntity,
) {
  coroutineScope {
    for (functionToCall in functionsToCall) {
      try {
        Logger.debug { "Function call ${functionToCall.functionId} --->" }
        val callProcess = functionToCall.callFunction()
        // Launched in the surrounding scope and joined at once, so calls never overlap.
        val updatesJob = launch {
          callProcess.watchCallUpdates(storage, functionToCall)
        }
        updatesJob.join()
      } catch (e: CancellationException) {
        Logger.warn { "Cancelling function call" }
        // NonCancellable lets the storage update run even though this coroutine is already
        // cancelled.
        withContext(NonCancellable) {
          cancelFunctionCall(storage, functionToCall)
        }
        throw e
      } catch (e: Throwable) {
        Logger.warn(e) { "Error while processing function ${functionToCall.functionId}: ${e.message}" }
        withContext(NonCancellable) {
          failFunctionCall(e, storage, functionToCall)
        }
      } finally {
        // Storage is finalized even when the call was cancelled or failed
        Logger.debug { "<--- end of function call" }
        withContext(NonCancellable) {
          finishFunctionCall(storage, functionToCall)
        }
      }
    }
  }
}
