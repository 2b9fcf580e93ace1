/*
 * Turns daemon client lifecycle events into log entries whose severity depends on what happened
 * before. For each launch source, installed or bundled, it remembers the last connection result.
 * When an outcome repeats with an equal descriptor, it is logged at trace level. A new outcome is
 * logged in full with its output or throwable. A success, or sub-attempt 1 of attempt 1 from the
 * installed source, clears both memories. onDaemonClientStarted must run before the escalation
 * check can fire, because that message reads the lateinit requiredVersion.
 */
package com.jetbrains.daemon.client.main.impl

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.LoggedError
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.trace
import com.jetbrains.app.logger.warn
import com.jetbrains.daemon.client.main.DaemonConnectionResult
import com.jetbrains.daemon.client.main.DaemonConnectionResult.Failure
import com.jetbrains.daemon.client.main.DaemonConnectionResult.NonZeroExitCode
import com.jetbrains.daemon.client.main.DaemonConnectionResult.Success
import com.jetbrains.daemon.client.main.DaemonConnectionResult.Unresponsive
import com.jetbrains.daemon.client.main.DaemonEventReporter
import com.jetbrains.daemon.client.main.DaemonEventReporter.LaunchSource
import com.jetbrains.daemon.client.main.DaemonProcessInfo
import kotlin.time.Duration
import kotlin.uuid.Uuid

/**
 * logFailureOnAttempt is the bundled attempt number at which a non-success result is also
 * escalated as a LoggedError.
 */
public class LoggerEventReporter(private val daemonLogger: Logger, private val logFailureOnAttempt: Int) : DaemonEventReporter {
  /**
   * This is assigned only by onDaemonClientStarted and read only in the escalation message.
   */
  private lateinit var requiredVersion: String
  /**
   * Null means that no outcome has been recorded for this source since the last reset.
   */
  private var lastLaunchCurrentResult: DaemonConnectionResult? = null
  private var lastLaunchBundledResult: DaemonConnectionResult? = null

  override fun onDaemonClientStarted(requiredVersion: String) {
    this.requiredVersion = requiredVersion
    daemonLogger.info("JetBrains Daemon client v$requiredVersion\n${DaemonPaths.debugInfo()}")
  }

  override fun reportConnectionAttempt(
    iteration: Int,
    iterationId: Uuid,
    attempt: Int,
    source: LaunchSource,
    subAttempt: Int,
    beforeAttemptDuration: Duration,
    attemptDuration: Duration,
    elapsedSinceIterationStart: Duration,
    result: DaemonConnectionResult,
  ) {
    // The first attempt of a new round forgets the results of the previous one
    if (source == LaunchSource.CURRENT_INSTALLED && attempt == 1 && subAttempt == 1) {
      lastLaunchCurrentResult = null
      lastLaunchBundledResult = null
    }
    // The previous result is read here, before the end of this method overwrites it with the
    // current one.
    val lastResult = when (source) {
      LaunchSource.CURRENT_INSTALLED -> lastLaunchCurrentResult
      LaunchSource.BUNDLED -> lastLaunchBundledResult
    }
    val debugPrefix = debugPrefix(attempt, source, subAttempt)
    when (result) {
      is Success -> {
        daemonLogger.info("$debugPrefix: Successfully launched ${result.launchResult.command} and connected to ${result.version}")
        // Connected: reset the state
        lastLaunchCurrentResult = null
        lastLaunchBundledResult = null
      }
      is Unresponsive -> {
        // If two Unresponsive results in a row carry equal descriptors, the first is logged as a
        // warning with launcher details and stderr. The second is only traced.
        if (lastResult is Unresponsive && lastResult.descriptor == result.descriptor) {
          daemonLogger.trace("$debugPrefix: Daemon did not respond after successful launch ${result.launchResult.command}. Version: ${result.version}")
        }
        else {
          daemonLogger.warn(
            "$debugPrefix: Daemon did not respond after successful launch ${result.launchResult.command}.\n" +
            "The launcher reached the daemon at ${result.launcherOutput.socketPath}: pid=${result.launcherOutput.pid}, version=${result.launcherOutput.version}.\n" +
            "Client /status check failed with: ${result.statusCheck.reason}\n" +
            "Stderr:\n" +
            result.launchResult.stderr.joinToString("\n"))
        }
      }
      is NonZeroExitCode -> {
        if (lastResult is NonZeroExitCode && lastResult.descriptor == result.descriptor) {
          daemonLogger.trace("$debugPrefix: ${result.launchResult.command} exit with ${result.launchResult.exitCode}. Best-effort version: ${result.bestEffortDaemonVersion}")
        }
        else {
          // A first or changed non-zero exit is logged at info level, not warn, and includes both
          // stdout and stderr.
          daemonLogger.info(
            "$debugPrefix: ${result.launchResult.command} exit with ${result.launchResult.exitCode}. Best-effort version: ${result.bestEffortDaemonVersion}\n" +
            "Stdout:\n" +
            result.launchResult.stdout.joinToString("\n") +
            "Stderr:\n" +
            result.launchResult.stderr.joinToString("\n"))
        }
      }
      is Failure -> {
        // The skipped failure is still stored below. A following Failure with an equal descriptor
        // therefore goes to trace, and a differing one goes to error.
        if (lastResult == null && source == LaunchSource.CURRENT_INSTALLED) {
          // The first failure of the current installation is not reported
        }
        else if (lastResult is Failure && lastResult.descriptor == result.descriptor) {
          daemonLogger.trace("$debugPrefix: Failed to launch daemon ${result.throwable}. Best-effort version: ${result.bestEffortDaemonVersion}")
        }
        else {
          daemonLogger.error("$debugPrefix: Failed to launch daemon. Best-effort version: ${result.bestEffortDaemonVersion}", result.throwable)
        }
      }
    }
    // The result is stored after logging so the next call compares against it. A Success stored
    // here replaces the nulls set above, so the next call's lastResult is that Success and not
    // null.
    when (source) {
      LaunchSource.CURRENT_INSTALLED -> lastLaunchCurrentResult = result
      LaunchSource.BUNDLED -> lastLaunchBundledResult = result
    }
    // For example, with logFailureOnAttempt = 3, a bundled Failure on attempt 3 logs an error with
    // both last results. The same result on attempt 2 or 4 does not. Results from the installed
    // source never trigger this.
    if (source == LaunchSource.BUNDLED && result !is Success && attempt == logFailureOnAttempt) {
      daemonLogger.error(LoggedError("Failed to launch the daemon on consecutive attempt $attempt. Required version: $requiredVersion. Last launch current: '$lastLaunchCurrentResult'. Last launch bundled: '$lastLaunchBundledResult'", null, true))
    }
  }

  override fun reportConnected(
    iteration: Int,
    iterationId: Uuid,
    downtime: Duration,
    attempts: Int,
    connectedTo: DaemonProcessInfo,
  ) {
    daemonLogger.info("Daemon connected: $connectedTo, iteration=$iteration, attempts=$attempts, downtime=$downtime")
  }

  override fun reportDisconnected(
    iteration: Int,
    iterationId: Uuid,
    uptime: Duration,
    disconnectedFrom: DaemonProcessInfo,
  ) {
    daemonLogger.info("Daemon disconnected: $disconnectedFrom, iteration=$iteration, uptime=$uptime")
  }

  companion object {
    /**
     * attemptRetries receives the sub-attempt number, which only the installed form shows. With
     * attempt 2 and sub-attempt 3, this gives "current (attempt 2, retry 3)" or "bundled (attempt
     * 2)".
     */
    fun debugPrefix(attempt: Int, source: LaunchSource, attemptRetries: Int): String {
      return when (source) {
        LaunchSource.CURRENT_INSTALLED -> {
          "current (attempt $attempt, retry $attemptRetries)"
        }
        LaunchSource.BUNDLED -> {
          "bundled (attempt $attempt)"
        }
      }
    }
  }
}
