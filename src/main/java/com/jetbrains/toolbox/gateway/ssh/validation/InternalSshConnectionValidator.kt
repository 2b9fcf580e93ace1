/*
 * Checks an SSH connection by running true remotely, without a pty, a dynamic proxy or merged
 * stderr, then classifies ssh's stderr lines. Each line passes through failureOf, regexes first
 * and then substring checks, and duplicates are dropped. Any recognised failure outranks the exit
 * code. Exit 255, ssh's own error code, becomes an unknown failure, and any other non-zero code
 * becomes NonZeroExitCode.
 */
package com.jetbrains.toolbox.gateway.ssh.validation

import com.jetbrains.toolbox.openssh.SshConnection
import kotlinx.coroutines.flow.toList

/**
 * Runs a no-op command over the connection and reads ssh's error output: each known ssh message
 * becomes one failure; a failed run with none of them is reported by its exit code.
 */
internal object InternalSshConnectionValidator {
  private val unresolved = Regex("""Could not resolve hostname (\S+): (.*)""")
  private val tooOpen = Regex("""Permissions \S+ for '(.+)' are too open""")
  private val loadKey = Regex("""Load key "(.+)": (.*)""")
  private val noIdentity = Regex("""no such identity: (.+): (.*)""")
  private val userConfig = Regex("""Can't open user config file (.+): (.*)""")

  suspend fun validate(connection: SshConnection, host: String): List<SshValidationFailure> {
    // stderr is kept apart from stdout, so getErrorOutput can be scanned on its own.
    val process = connection.executeCommand(arrayOf("true"), redirectStderrToStdout = false, allocateDynamicProxy = false, allocatePty = false)
    val exitCode = process.awaitFinished()
    // distinct uses equality. The enum and data object collapse to one each, but the other failure
    // types are plain classes, so repeated lines produce separate instances that all stay.
    val failures = process.getErrorOutput().toList().mapNotNull { failureOf(it, host) }.distinct()
    return when {
      failures.isNotEmpty() -> failures
      exitCode == 0 -> emptyList()
      // For example, exit 255 with no known message gives one UnknownSshValidationFailure, and
      // exit 1 gives NonZeroExitCode(1).
      exitCode == 255 -> listOf(UnknownSshValidationFailure)
      else -> listOf(NonZeroExitCode(exitCode))
    }
  }

  private fun failureOf(line: String, host: String): SshValidationFailure? {
    // The first matching rule wins, so a line maps to at most one failure. Regex groups supply the
    // host, path and reason.
    unresolved.find(line)?.let { return UnresolvedHostname(it.groupValues[1], it.groupValues[2]) }
    tooOpen.find(line)?.let { return TooWidePermissions(it.groupValues[1]) }
    loadKey.find(line)?.let { return InaccessibleFile("key", it.groupValues[1], it.groupValues[2]) }
    noIdentity.find(line)?.let { return InaccessibleFile("key", it.groupValues[1], it.groupValues[2]) }
    userConfig.find(line)?.let { return InaccessibleFile("config", it.groupValues[1], it.groupValues[2]) }
    return when {
      // The host passed in is used because this message names none.
      line.contains("Host key verification failed") -> HostKeyVerificationFailed(host)
      line.contains("Connection timed out") || line.contains("Operation timed out") -> SimpleValidationFailures.CONNECTION_TIMEOUT
      line.contains("Connection refused") -> SimpleValidationFailures.CONNECTION_REFUSED
      line.contains("No route to host") || line.contains("Network is unreachable") -> SimpleValidationFailures.HOST_UNREACHABLE
      // The opening parenthesis limits the match to ssh's "Permission denied (methods)" form.
      line.contains("Permission denied (") || line.contains("Too many authentication failures") -> SimpleValidationFailures.WRONG_CREDENTIALS
      else -> null
    }
  }
}
