package com.jetbrains.daemon.client.main

/**
 * The outcome of one attempt to launch the daemon and reach it. Every outcome but [Success] is a
 * [Retry]: the client tries again.
 */
sealed interface DaemonConnectionResult {
  data class Success(val launchResult: LaunchResult, val version: String) : DaemonConnectionResult

  sealed interface Retry : DaemonConnectionResult

  /** The launch went through, but the daemon did not answer. */
  data class Unresponsive(val launchResult: LaunchResult, val version: String) : Retry

  /** The launcher exited with a code other than zero; the version is what could be read before that. */
  data class NonZeroExitCode(val launchResult: LaunchResult, val bestEffortDaemonVersion: String?) : Retry

  /** The launch threw. */
  data class Failure(val throwable: Throwable, val bestEffortDaemonVersion: String?) : Retry
}

/** One run of the daemon launcher: the command line, how it exited and what it printed. */
data class LaunchResult(
  val command: String,
  val exitCode: ExitCode,
  val stdout: List<String>,
  val stderr: List<String>,
)

@JvmInline
value class ExitCode(val value: Int)
