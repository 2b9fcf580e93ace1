package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import java.net.URL

/**
 * A failure to join a Code With Me session: a link that cannot be understood, or an answer of the
 * lobby server that refuses it. The user is shown [localized].
 */
sealed class CWMLobbyError : EnvironmentError() {

    /** The link or the lobby's answer is not what a session needs; [message] says why. */
    class CWMError(override val message: String, override val cause: Throwable? = null) : CWMLobbyError() {
        constructor(cause: Throwable) : this(cause.message ?: cause.javaClass.name, cause)

        override val localized: LocalizableString = trl("Failed to join the session: {{reason}}", "reason" to message)
    }

    /** The lobby rejected the request as malformed, with its own [reason]. */
    class MalformedCWMRequest(val reason: String) : CWMLobbyError() {
        override val message: String = "Malformed request: $reason"
        override val localized: LocalizableString = trl("Failed to join the session: {{reason}}", "reason" to reason)
    }

    /** The lobby wants the user to sign in at [url] first. */
    class AuthenticationRequired(val url: URL?) : CWMLobbyError() {
        override val message: String = "Authentication required" + (url?.let { " at $it" } ?: "")
        override val localized: LocalizableString = trl("Sign in to join the session")
    }

    /** The host's licence allows no more sessions ([sessionsLimit], when the lobby said). */
    class SessionsLimitReached(val serverMessage: String?, val sessionsLimit: Int?) : CWMLobbyError() {
        override val message: String = serverMessage ?: "Sessions limit reached" + (sessionsLimit?.let { " ($it)" } ?: "")
        override val localized: LocalizableString = trl("The session limit has been reached")
    }

    /** Code With Me is not available to this user, for [reason]; [learnMoreLink] tells more. */
    class CodeWithMeUnavailable(
        val serverMessage: String?,
        val reason: String?,
        val learnMoreLink: String?,
    ) : CWMLobbyError() {
        override val message: String = serverMessage ?: reason ?: "Code With Me is unavailable"
        override val localized: LocalizableString = trl("Code With Me is unavailable: {{reason}}", "reason" to message)
    }

    /** No session [sessionId] is known to the lobby. */
    class SessionNotFound(val sessionId: String) : CWMLobbyError() {
        override val message: String = "Session $sessionId not found"
        override val localized: LocalizableString = trl("The session was not found. It may have ended.")
    }

    /** The lobby failed on its side; [body] is its answer. */
    class CWMInternalServerError(val body: String) : CWMLobbyError() {
        override val message: String = "Lobby server error: $body"
        override val localized: LocalizableString = trl("The session server failed. Try again later.")
    }
}
