/*
 * Wraps a TerminalBackend so that discovering and launching terminal applications run on the IO
 * dispatcher and report their outcomes as result values rather than exceptions. Both operations
 * rethrow coroutine cancellation, log failures, and turn ordinary exceptions and
 * UnsatisfiedLinkError into Failed results. A launch request must pass validation before it
 * reaches the backend.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalCatalog
import com.jetbrains.toolbox.interop.TerminalDiscoveryResult
import com.jetbrains.toolbox.interop.TerminalLaunchFailureReason
import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.interop.TerminalLauncher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * requireExecutablePermission is only passed to validateTerminalLaunchRequest; the backend never
 * receives it.
 */
class DefaultTerminalService internal constructor(
    private val backend: TerminalBackend,
    private val requireExecutablePermission: Boolean,
) : TerminalCatalog, TerminalLauncher {

  override suspend fun discover(): TerminalDiscoveryResult = try {
    // The backend runs on the IO dispatcher, off the caller's dispatcher.
    TerminalDiscoveryResult.Found(withContext(Dispatchers.IO) {
      backend.discover()
    })
  }
  catch (cancelled: CancellationException) {
    // This catch must come before the Exception catch. CancellationException is an Exception, so
    // otherwise cancellation would be swallowed and reported as a discovery failure.
    throw cancelled
  }
  catch (e: Exception) {
    Logger.warn(e, "Terminal application discovery failed.")
    TerminalDiscoveryResult.Failed(e)
  }
  catch (error: UnsatisfiedLinkError) {
    // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch to become a
    // Failed result.
    Logger.error(error, "Terminal application discovery failed because a native library is unavailable.")
    TerminalDiscoveryResult.Failed(error)
  }

  override suspend fun launch(
      request: TerminalLaunchRequest,
      target: TerminalLaunchTarget,
  ): TerminalLaunchResult = try {
    withContext(Dispatchers.IO) {
      // A non-null validation result is returned as-is, and the backend is then never called.
      validateTerminalLaunchRequest(request, requireExecutablePermission = requireExecutablePermission)
        ?: backend.launch(request, target)
    }.also { result ->
      if (result is TerminalLaunchResult.Failed) {
        // This logging covers Failed results from both validation and the backend. The cause is
        // attached only when one is present.
        val message = "Terminal launch failed: ${result.reason}."
        val cause = result.cause
        if (cause != null) {
          Logger.warn(cause, message)
        }
        else {
          Logger.warn(message)
        }
      }
    }
  }
  catch (cancelled: CancellationException) {
    throw cancelled
  }
  catch (e: Exception) {
    // Unexpected exceptions become a LAUNCH_REJECTED result instead of being thrown.
    Logger.error(e, "Terminal launch failed with an unexpected error.")
    TerminalLaunchResult.Failed(TerminalLaunchFailureReason.LAUNCH_REJECTED, e)
  }
  catch (error: UnsatisfiedLinkError) {
    Logger.error(error, "Terminal launch failed because a native library is unavailable.")
    TerminalLaunchResult.Failed(TerminalLaunchFailureReason.LAUNCH_REJECTED, error)
  }
}
