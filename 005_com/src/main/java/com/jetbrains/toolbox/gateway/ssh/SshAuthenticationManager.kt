/*
 * Tracks SSH authentication sessions by session id, each tied to a dev environment, and routes
 * askpass prompts, auth-method events and errors to the matching session. createSession adds a
 * session to a state-flow map under a mutex. registerAuthMethod, reportError and requestInput wait
 * up to SESSION_AWAIT_TIMEOUT for the id to appear, so their events may arrive before creation.
 * requestInput also waits for reportAskpassRequest to announce the id, consumes that announcement,
 * then lets the session's prompt handlers answer through dialogs. closeSession closes a session at
 * once but removes it from the map only after the timeout.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class SshAuthenticationManager(
    private val dialogManager: DialogManager,
    private val passwordStore: SshPasswordStore,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val scope: CoroutineScope
) {
    /**
     * The map is replaced as a whole on each change so the StateFlow emits, and every writer holds
     * authenticationSessionsMutex so concurrent updates are not lost.
     */
    private val authenticationSessions: MutableStateFlow<Map<String, AuthenticationSession>> = MutableStateFlow(emptyMap())
    private val authenticationSessionsMutex = Mutex()
    /**
     * Session ids whose askpass request was reported; the same id can appear more than once.
     */
    private val askpassRequestStates = MutableStateFlow<List<String>>(emptyList())

    suspend fun collectAuthSessionForEnvironment(id: DevEnvironmentId, handler: suspend () -> Unit) {
        // A new map cancels a running handler. The dialog state of the matching sessions is
        // observed as well, so a counter change also runs this again.
        authenticationSessions.collectLatest { value ->
            val sessions = value.filter { it.value.id == id }.values
            // Merges the dialogVisible flags of this environment's sessions into one flag, true
            // when any of them is shown; distinctUntilChanged restarts the inner collector only on
            // a real transition.
            combine(sessions.map { it.dialogVisible }) { states -> states.any { it } }
                .distinctUntilChanged()
                .collectLatest { dialogVisible ->
                    if (dialogVisible) {
                        // The handler runs while a dialog is visible and is cancelled by
                        // collectLatest when visibility turns false or the session map changes.
                        handler()
                    }
                }
        }
    }

    suspend fun reportAskpassRequest(sessionId: String) {
        authenticationSessionsMutex.withLock {
            // Read-modify-write under the mutex, so two reports at once both end up in the list.
            askpassRequestStates.value = askpassRequestStates.value + sessionId
        }
    }

    /**
     * A second call with the same id replaces the earlier entry in the map.
     */
    suspend fun createSession(sessionId: String, id: DevEnvironmentId, shouldAskForPassword: Boolean) {
        Logger.debug("Creating session $sessionId")
        authenticationSessionsMutex.withLock {
            authenticationSessions.value = authenticationSessions.value + (sessionId to AuthenticationSession(
                id,
                dialogManager,
                passwordStore,
                shouldAskForPassword,
                devEnvironmentManager,
                scope
            ))
        }
    }

    suspend fun registerAuthMethod(sessionId: String, method: String) {
        Logger.debug("Setting auth method $method for session $sessionId")
        val session =
            withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) { authenticationSessions.firstOrNull { it.containsKey(sessionId) }?.get(sessionId) }
        session?.setAuthenticationMethod(method)
            ?: Logger.debug("Auth method event '$method' ignored because session with id: $sessionId couldn't be found")
    }

    suspend fun reportError(sessionId: String, error: String) {
        val session =
            withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) { authenticationSessions.firstOrNull { it.containsKey(sessionId) }?.get(sessionId) }
        if (session != null) {
            // Errors for a closed session are dropped, and its stored password is left as is.
            if (!session.isClosed()) {
                // The stored password for the environment is dropped before the error is recorded.
                passwordStore.forgetPassword(session.id)
                session.reportError(error)
            }
        } else Logger.debug("Error '$error' ignored because session with id: $sessionId couldn't be found")
    }

    suspend fun closeSession(sessionId: String) {
        Logger.debug("Closing session $sessionId")
        authenticationSessionsMutex.withLock {
            val session = authenticationSessions.value[sessionId]
            // Closing completes the session's closed signal, so a pending getPassword returns an
            // empty string.
            session?.close()
        }
        // Removal is delayed by the timeout so events that arrive shortly after closing still find
        // the session; reportError then sees it as closed and ignores it.
        scope.launch {
            delay(SESSION_AWAIT_TIMEOUT)
            authenticationSessionsMutex.withLock {
                authenticationSessions.value = authenticationSessions.value - sessionId
            }
        }
    }

    suspend fun requestInput(sessionId: String, prompt: String): String? {
        // Throws if reportAskpassRequest was not called for this id within the timeout.
        withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            askpassRequestStates.first { requests -> sessionId in requests }
        } ?: throw IllegalStateException("Didn't get input request for sessionId: $sessionId within ${SESSION_AWAIT_TIMEOUT.toIsoString()} timeout")

        authenticationSessionsMutex.withLock {
            // List minus an element removes only its first occurrence, so each reported request is
            // consumed by one call.
            askpassRequestStates.value = askpassRequestStates.value - sessionId
        }

        val session = withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            authenticationSessions.firstOrNull { session -> sessionId in session }?.get(sessionId)
        } ?: throw IllegalStateException("Cannot find authentication session for id: $sessionId")

        // Yields null when no handler recognises the prompt.
        return session.requestInput(prompt)
    }

    private class AuthenticationSession(
        val id: DevEnvironmentId,
        private val dialogManager: DialogManager,
        private val passwordStore: SshPasswordStore,
        shouldAskForPassword: Boolean,
        private val devEnvironmentManager: DevEnvironmentManager,
        private val scope: CoroutineScope
    ) {
        private val mutex = Mutex()
        /**
         * Completed once by close(); getPassword races its answer against this signal.
         */
        private val closed = CompletableDeferred<Unit>()

        private val bodyState = MutableStateFlow("")
        private val errorState = MutableStateFlow<String?>(null)
        private val authMethodState = MutableStateFlow<String?>(null)
        private var authDialogHandle: MultipleAnswerDialogHandle? = null
        /**
         * Handlers are tried in this order: password, passphrase, fingerprint. Each delegates back
         * into this session so its dialog is counted and serialised.
         */
        private val handlers = listOfNotNull(
            PasswordPromptHandler(shouldAskForPassword, object : PasswordUserInput {
                override suspend fun ask(prompt: String, host: String): String = getPassword(prompt, host)
            }),
            PassphrasePromptHandler(object : UserInput {
                override suspend fun ask(prompt: String): String = getPassword(prompt)
            }),
            FingerprintPromptHandler.Ask(object : FingerprintUserInput {
                override suspend fun ask(prompt: String, host: String, fingerprint: String): Boolean =
                    getFingerprintConfirmation(prompt, host, fingerprint)
            })
        )

        /**
         * Authentication methods for which password prompts are answered with an empty string.
         */
        private val dismissed = MutableStateFlow<Set<String>>(emptySet())
        /**
         * Number of dialogs currently open for this session. With two overlapping dialogs it goes
         * 0, 1, 2, then back to 1 when one ends, so dialogVisible stays true.
         */
        private val dialogStack = MutableStateFlow(0)

        // Whether the dialog counter is greater than zero
        val dialogVisible: StateFlow<Boolean>
            get() = dialogStack.mapState { it > 0 }

        /**
         * The finally block restores the counter even when the dialog throws or the coroutine is
         * cancelled, so visibility cannot get stuck at true.
         */
        private inline fun <T> withDialogCounter(block: () -> T): T {
            dialogStack.update { it + 1 }
            try {
                return block()
            } finally {
                dialogStack.update { it - 1 }
            }
        }

        suspend fun requestInput(prompt: String): String? {
            // The first handler that returns a non-null answer wins; later handlers are not asked.
            for (handler in handlers) {
                val result = handler.onData(prompt, id)
                if (result != null) {
                    return result
                }
            }
            return null
        }

        private suspend fun getFingerprintConfirmation(prompt: String, host: String, fingerprint: String): Boolean {
            return withDialogCounter {
                dialogManager.showSshFingerprintConfirmationDialog(prompt, host, fingerprint)
            }
        }

        /**
         * The mutex lets only one password prompt of this session run at a time; the auth method
         * is read inside it, so it is the latest method set.
         */
        private suspend fun getPassword(prompt: String, host: String? = null): String = mutex.withLock {
            val method = authMethodState.value
            // For a dismissed method an empty string is returned without showing anything.
            if (method in dismissed.value) {
                ""
            } else {
                // The answer is computed in the shared scope, and select returns whichever
                // finishes first: the answer, or an empty string once the session is closed.
                val asyncAnswer = scope.async { answerPassword(host, this@AuthenticationSession, prompt, method) }
                select {
                    asyncAnswer.onAwait { it }
                    closed.onAwait { "" }
                }
            }
        }

        suspend fun close() {
            authDialogHandle?.close()
            // complete only succeeds once; a repeated close leaves the signal unchanged.
            closed.complete(Unit)
        }

        fun reportError(error: String) {
            // Only stores the latest message; an earlier error is overwritten.
            errorState.value = error
        }

        fun isClosed(): Boolean = closed.isCompleted

        fun setAuthenticationMethod(method: String) {
            authMethodState.value = method
        }
    }
}
