/*
 * Models connection failures as ConnectionError variants, each with a fixed English message and a
 * localized form made by passing that same text to trl. UnknownError is the only variant whose
 * message the caller supplies. The companion's factory turns an SSH validation failure into one of
 * these variants, so SSH checks report through the same error type as other connection code.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.gateway.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.ssh.validation.SimpleValidationFailures as StandardSshValidationFailure
import com.jetbrains.toolbox.gateway.ssh.validation.UnknownSshValidationFailure
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl

abstract class ConnectionError : EnvironmentError() {
    abstract override val message: String

    /**
     * The optional cause keeps the underlying exception; the SSH factory below creates this
     * variant without one.
     */
    class HostUnreachable(override val cause: Throwable? = null) : ConnectionError() {
        override val message: String = "Failed to initialize access to the remote host"
        override val localized = trl(message)
    }

    class UnresolvedHostname : ConnectionError() {
        override val message: String = "Unresolved hostname"
        override val localized = trl(message)
    }

    class ConnectionTimeout : ConnectionError() {
        override val message: String = "Connection timeout"
        override val localized = trl(message)
    }

    class ConnectionRefused : ConnectionError() {
        override val message: String = "Connection refused"
        override val localized = trl(message)
    }

    class BadCredentials : ConnectionError() {
        override val message: String = "Wrong credentials"
        override val localized = trl(message)
    }

    /**
     * Being a data class, it compares by message and localized text; localized falls back to the
     * generic "Unknown error" when omitted.
     */
    data class UnknownError(
        override val message: String,
        override val localized: LocalizableString = trl("Unknown error")
    ) : ConnectionError()

    companion object {
        /**
         * Unknown failures are matched by type, the standard ones by equality with the
         * StandardSshValidationFailure constants; the unknown case replaces the default localized
         * text with an SSH-specific one.
         */
        fun fromSshValidationFailure(failure: SshValidationFailure): ConnectionError = when (failure) {
            is UnknownSshValidationFailure -> UnknownError("Unknown ssh validation failure", trl("Unknown ssh validation failure"))
            StandardSshValidationFailure.UNRESOLVED_HOSTNAME -> UnresolvedHostname()
            StandardSshValidationFailure.HOST_UNREACHABLE -> HostUnreachable()
            StandardSshValidationFailure.CONNECTION_TIMEOUT -> ConnectionTimeout()
            StandardSshValidationFailure.CONNECTION_REFUSED -> ConnectionRefused()
            StandardSshValidationFailure.WRONG_CREDENTIALS -> BadCredentials()
        }
    }
}
