/*
 * Runs one self-check that this process still holds the main-instance role. It connects to the
 * socket as a secondary client, asks for the main instance pid and compares that with its own pid.
 * A different pid, or a throwable that is not an Exception, triggers exit. Other failures are
 * returned, so the caller can pass them back as previousException on the next check.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ExitTrigger
import org.tinylog.Level

/**
 * Returns the failure to remember for the next check, or null when the check passed.
 */
internal suspend fun MainInstanceImpl.runWeAreStillMainInstanceCheckOnce(
  exitTrigger: ExitTrigger,
  previousException: Exception?,
): Exception? {
  return try {
    val pestPid = SecondaryInstance(logger, pid, socketPath, socketTimeout).getMainInstancePid(Level.TRACE)
    if (pestPid != pid) {
      val error = "Main instance pid changed to $pestPid, that should not happen"
      logger.error { error }
      exitTrigger.exit(error)
    } else {
      logger.trace { "Self-check passed" }
    }
    null
  } catch (ex: Throwable) {
    if (ex !is Exception) {
      logger.error(ex) { "Unrecoverable self-check failure, exiting" }
      exitTrigger.exit("Main instance self-check failed")
    } else {
      // Timeouts are left unlogged while debugger attach is allowed; every other exception counts
      // as a real failure.
      val real = !isDebuggerAttachAllowed || ex !is IpcTimeoutException
      if (real) {
        // Only a change of exception class logs a warning with the stack trace; a repeat of the
        // same class is logged at trace level.
        if (ex.javaClass != previousException?.javaClass) {
          logger.warn(ex) { "Self-check failed" }
        } else {
          logger.trace { "Repeated self-check failure ${ex.javaClass.canonicalName}/${ex.message}" }
        }
      }
      if (stopRequested.get()) {
        ex
      } else {
        ex
      }
    }
  }
}
