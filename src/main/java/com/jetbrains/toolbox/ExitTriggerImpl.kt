/*
 * Ends the process after registered hooks get a bounded chance to run. Hooks run in parallel, each
 * capped at one second, while a one-second fallback exits regardless; adding and removing hooks
 * share the hook runner's mutex.
 */
package com.jetbrains.toolbox

import kotlin.system.exitProcess
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ExitTriggerImpl(private val coroutineScope: CoroutineScope) : ExitTrigger {

  private val timeout =  1.toDuration(DurationUnit.SECONDS)
  private val lock = Mutex()
  private val hooks = mutableListOf<suspend () -> Unit>()

  override suspend fun exit(reason: String): Nothing {
    // Whichever finishes first, the hook runner or the one-second delay, calls exitProcess, so
    // exit never returns.
    withContext(coroutineScope.coroutineContext) {
      Logger.info("Shutting down. Reason: $reason")
      launch { invokeHooksAndExit() }
      // Exit anyway if the hooks don't finish in time
      delay(timeout)
      exitProcess(0)
    }
  }

  override fun triggerExit(reason: String) {
    coroutineScope.launch { exit(reason) }
  }

  private suspend fun invokeHooksAndExit(): Nothing {
    lock.withLock {
        // coroutineScope waits for every hook's child coroutine, so exitProcess runs only once all
        // hooks finish or time out.
        coroutineScope {
          hooks.forEach {
            launch {
              withTimeoutOrNull(timeout) {
                try {
                  it()
                }
                // A failing hook must not prevent the shutdown
                catch (_: Throwable) {}
              }
            }
          }
        }
      exitProcess(0)
    }
  }

  override fun beforeExit(block: suspend () -> Unit) {
    // Registration runs asynchronously, so a hook added just before exit may miss the run.
    coroutineScope.launch {
      lock.withLock {
        hooks.add(block)
      }
    }
  }

  override fun unregisterBeforeExitCallback(block: suspend () -> Unit) {
    coroutineScope.launch {
      lock.withLock {
        hooks.remove(block)
      }
    }
  }

}
