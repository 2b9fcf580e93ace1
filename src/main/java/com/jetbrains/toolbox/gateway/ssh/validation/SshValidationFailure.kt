/*
 * Lists the failure kinds of the SSH check. A data object and an enum cover cases without details.
 * Small classes expose, through accessor functions, the file, host, reason or exit code the
 * message named.
 */
package com.jetbrains.toolbox.gateway.ssh.validation

/**
 * One reason an SSH connection check failed; ConnectionError.fromSshValidationFailure turns each
 * into the matching connection error.
 */
sealed interface SshValidationFailure : com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure

/**
 * The validator returns this for exit 255 when no known message was found.
 */
data object UnknownSshValidationFailure : SshValidationFailure

enum class SimpleValidationFailures : SshValidationFailure {
  HOST_UNREACHABLE, CONNECTION_TIMEOUT, CONNECTION_REFUSED, WRONG_CREDENTIALS
}

/**
 * This and the following failure classes are plain classes, not data classes, so two instances are
 * never equal and distinct keeps both.
 */
class UnresolvedHostname(private val hostname: String, private val reason: String) : SshValidationFailure {
  fun hostname() = hostname
  fun reason() = reason
}

class TooWidePermissions(private val key: String) : SshValidationFailure {
  fun key() = key
}

/**
 * The validator sets fileType to "key" or "config".
 */
class InaccessibleFile(private val fileType: String, private val path: String, private val reason: String) : SshValidationFailure {
  fun fileType() = fileType
  fun path() = path
  fun reason() = reason
}

class HostKeyVerificationFailed(private val host: String) : SshValidationFailure {
  fun host() = host
}

/**
 * exitCode is nullable, but the validator always passes a number.
 */
class NonZeroExitCode(private val exitCode: Int?) : SshValidationFailure {
  fun exitCode() = exitCode
}
