package com.jetbrains.toolbox

/**
 * Ends the application: runs the registered before-exit callbacks, then stops the process.
 */
interface ExitTrigger {
  /** Runs the callbacks and exits; never returns. */
  suspend fun exit(reason: String): Nothing

  /** Starts [exit] without waiting for it. */
  fun triggerExit(reason: String)

  /** Registers [block] to run before the process exits. */
  fun beforeExit(block: suspend () -> Unit)

  /** Removes a callback registered with [beforeExit]. */
  fun unregisterBeforeExitCallback(block: suspend () -> Unit)
}
