package com.jetbrains.app.daemon.shared

/**
 * The exit code of the daemon launcher: zero when the daemon of the required version runs and
 * answers, [CONNECTION_TIMEOUT] when the launcher started it but could not reach it in time, any
 * other code a failure.
 */
@JvmInline
value class DaemonExitCode(val code: Int) {
  override fun toString(): String = code.toString()

  companion object {
    val SUCCESS = DaemonExitCode(0)
    val FAILURE = DaemonExitCode(1)
    val CONNECTION_TIMEOUT = DaemonExitCode(2)
  }
}
