/*
 * Matches prompts that ssh raises through its askpass helper to authentication sessions by id, and
 * forwards them to a prompt handler. requestInput proceeds only after reportAskpassRequest has
 * marked its id. Session lookups wait on state flows for up to the shared timeout, so events may
 * arrive before createSession. Each session handles its password and passphrase prompts one at a
 * time, remembers skipped auth methods, and answers with an empty string when it is closed or not
 * allowed to ask.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class SshAuthenticationManager(private val scope: CoroutineScope) {
    /**
     * Held in a state flow so that waiters using firstOrNull wake on each update; a state flow
     * never completes, so their null result can only come from the timeout.
     */
    private val authenticationSessions = MutableStateFlow<Map<String, AuthenticationSession>>(mapOf())
    private val authenticationSessionsMutex = Mutex()
    /**
     * Pending askpass marks are kept as a list, not a set, with one entry per report, so each
     * repeated report for an id is consumed by a separate requestInput.
     */
    private val askpassRequestStates = MutableStateFlow<List<String>>(emptyList())
    suspend fun reportAskpassRequest(sessionId: String) {
        authenticationSessionsMutex.withLock {
            askpassRequestStates.value += sessionId
        }
    }

    suspend fun createSession(sessionId: String, id: SshConnectionId, promptHandler: SshPromptHandler, shouldAskForPassword: Boolean) {
        Logger.debug("Creating session $sessionId")
        authenticationSessionsMutex.withLock {
            authenticationSessions.value =
                authenticationSessions.value + (sessionId to AuthenticationSession(sessionId, id, shouldAskForPassword, scope, promptHandler))
        }
    }

    suspend fun registerAuthMethod(sessionId: String, method: String) {
        Logger.debug("Setting auth method $method for session $sessionId")
        val session = withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            authenticationSessions.firstOrNull { map -> map.containsKey(sessionId) }?.get(sessionId)
        }
        if (session != null) {
            session.setAuthenticationMethod(method)

        } else {
            Logger.debug("Auth method event '$method' ignored because session with id: $sessionId couldn't be found")
        }
    }


    suspend fun reportError(sessionId: String, error: String) {
        withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            authenticationSessions.firstOrNull() { map -> map.containsKey(sessionId) }?.get(sessionId)
        }
            ?.let {
                if (it.isClosed().not())
                    it.reportError(error)
            } ?: Logger.debug("Error '${error}' ignored because session with id: $sessionId couldn't be found")
    }

    suspend fun closeSession(sessionId: String) {
        Logger.debug("Closing session $sessionId")
        authenticationSessionsMutex.withLock {
            authenticationSessions.value[sessionId]?.close()
        }
        // The closed session is dropped from the map only after the await timeout.
        scope.launch {
            // Keeping the closed session lets events that arrive within the window find it at once
            // instead of waiting out the timeout; closing an unknown id still schedules this
            // removal.
            delay(SESSION_AWAIT_TIMEOUT)
            authenticationSessionsMutex.withLock {
                authenticationSessions.value = authenticationSessions.value - sessionId
            }
        }
    }

    suspend fun requestInput(sessionId: String, prompt: String): String {
        withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            askpassRequestStates.first { requests -> requests.contains(sessionId) }
        } ?: error("Didn't get input request for sessionId: $sessionId within ${SESSION_AWAIT_TIMEOUT.toIsoString()} timeout")
        authenticationSessionsMutex.withLock {
            // Consumes one mark; -= on a list removes only the first equal entry, so two reports
            // for one id permit exactly two requestInput calls.
            askpassRequestStates.value -= sessionId
        }
        val session = withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            authenticationSessions.firstOrNull { map -> map.containsKey(sessionId) }?.get(sessionId)
        } ?: error("Cannot find authentication session for id: $sessionId")
        return session.requestInput(prompt)
    }

    class AuthenticationSession(
        private val sessionId: String,
        private val sshConnectionId: SshConnectionId,
        private val shouldAskForPassword: Boolean,
        private val scope: CoroutineScope,
        private val sshPromptHandler: SshPromptHandler
    ) {

        private val mutex = Mutex()
        private val closed = CompletableDeferred<Unit>()

        internal val authMethodState = MutableStateFlow<String?>(null)
        internal val dismissed = MutableStateFlow<Set<String>>(emptySet())
        suspend fun requestInput(prompt: String): String {

            // Fingerprint prompts bypass handleAuth: they take no lock, get no dismissed check and
            // do not wait on closed, so they are answered even when password prompts are denied.
            return when (val parsedPrompt = SshPromptParser.parse(prompt)) {
                is SshPrompt.Fingerprint -> {
                    val fingerprintAnswer = sshPromptHandler.handle(sessionId, parsedPrompt)
                    fingerprintAnswer.value
                }

                is SshPrompt.Passphrase -> handleAuth { sshPromptHandler.handle(sessionId, parsedPrompt) }

                is SshPrompt.Password -> handleAuth { sshPromptHandler.handle(sessionId, parsedPrompt) }
            }

        }

        /**
         * Holds the session lock for the whole prompt, so a second password or passphrase prompt
         * waits until the first is answered, skipped or cancelled. A method in dismissed gets an
         * empty answer without asking; a null method is never dismissed.
         */
        private suspend fun handleAuth(handlePrompt: suspend () -> SshPromptAnswer.Auth): String =
            mutex.withLock {
                val currentAuthMethod = authMethodState.value
                if (currentAuthMethod in dismissed.value) {
                    return ""
                }
                if (shouldAskForPassword) {
                    // The handler runs in the manager's scope, and select returns whichever comes
                    // first, the answer or the session closing, so closeSession unblocks a pending
                    // prompt with an empty string.
                    val asyncAnswer = scope.async {
                        handlePrompt().also {
                            when (it) {
                                is SshPromptAnswer.Auth.Answer -> {}
                                SshPromptAnswer.Auth.Cancel -> {
                                    close()
                                }

                                // Skip records the method so later prompts under it return empty
                                // at once; for example, skipping while the method is 'publickey'
                                // adds 'publickey' to dismissed. The state is cleared only if no
                                // new method was registered in the meantime.
                                SshPromptAnswer.Auth.Skip -> {
                                    currentAuthMethod?.let { method ->
                                        dismissed.update { s -> s + method }
                                    }
                                    authMethodState.compareAndSet(currentAuthMethod, null)
                                }
                            }
                        }
                    }
                    select {
                        asyncAnswer.onAwait { answer ->
                            (answer as? SshPromptAnswer.Auth.Answer)?.value ?: ""
                        }
                        closed.onAwait { "" }
                    }
                } else {
                    Logger.warn("Environment $sshConnectionId shouldn't ask for password. Denying the request")
                    ""
                }
            }

        /**
         * Each call notifies the handler, but only the first one completes closed.
         */
        suspend fun close() {
            sshPromptHandler.onAuthSessionClose(sessionId)
            closed.complete(Unit)
        }

        fun reportError(error: String) {
            sshPromptHandler.reportError(sessionId, error)
        }

        fun isClosed(): Boolean = closed.isCompleted

        fun setAuthenticationMethod(method: String) {
            authMethodState.value = method
        }

    }
}

/**
 * One bound for every session or askpass wait, and for the delay before a closed session is
 * removed from the map.
 */
private val SESSION_AWAIT_TIMEOUT = 30.toDuration(DurationUnit.SECONDS)
