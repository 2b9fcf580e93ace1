/*
 * Turns prompt events from the SSH daemon into dialogs and, for requests, into responses to send
 * back. handlePromptEvent dispatches each event: errors are stored or shown, requests go through
 * handlePrompt, and cancel events complete a deferred that withCancellation registered. Each
 * request runs its dialog inside withCancellation, which keys it by prompt id in ongoingRequests,
 * so a later cancel event with that id ends it with a null result. An auth error waits in
 * errorState until the next auth dialog reads and clears it.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.AuthenticationDialogResult
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.select

/**
 * This handles interactions with DialogManager
 */
class DaemonPromptHandler(private val id: DevEnvironmentId, private val dialogManager: DialogManager) {
    /**
     * Error state to carry properly the last error through dialog interactions in [DialogManager.showAuthenticationDialog]
     */
    private val errorState = MutableStateFlow<String?>(null)

    // TODO: maybe use mutex
    /**
     * Stores the currently ongoing prompts and allows cancelling them
     */
    private val ongoingRequests = MutableStateFlow<Map<String, CompletableDeferred<Unit>>>(emptyMap())


    /**
     * Handles a prompt event
     */
    suspend fun handlePromptEvent(promptEvent: PromptEvent): PromptResponse? = when (promptEvent) {
        is PromptEvent.PromptErrorEvent -> {
            handleError(promptEvent.error)
            // Error events never produce a response for the daemon.
            null
        }

        is PromptEvent.PromptRequestEvent -> {
            val response = handlePrompt(promptEvent.request)
            // A null from handlePrompt means the prompt was cancelled, so no response is returned.
            response?.let { (promptId, answer) -> PromptResponse(promptId, answer) }
        }

        is PromptEvent.PromptCancelEvent -> {
            // Completes the cancellation of the matching ongoing prompt
            ongoingRequests.value[promptEvent.promptId]?.complete(Unit)
            // If no ongoing prompt has this id, for example because it already finished, the
            // cancel has no effect.
            null
        }
    }

    private suspend fun handleError(error: PromptError) {
        when (error) {
            is PromptError.AuthError -> errorState.value = error.message
            is PromptError.SshAddError -> dialogManager.showSshAddFailureDialog(error.keyPath, error.error)
        }
    }

    /**
     * Runs producer alongside a cancellation deferred and returns the producer's value, or null if
     * a cancel event for promptId completes the deferred first.
     */
    private suspend fun <T> withCancellation(promptId: String, producer: suspend () -> T): T? =
        coroutineScope {
            val producerResponse = async { producer() }
            val cancellation = CompletableDeferred<Unit>()
            // Registering under promptId lets handlePromptEvent find this deferred; a second
            // prompt with the same id would replace the earlier entry.
            ongoingRequests.update {
                it + (promptId to cancellation)
            }

            // Whichever finishes first wins: the producer's answer or a cancel event
            try {
                // select resumes with the first clause to complete: the producer's value, or null
                // from the cancellation clause.
                select {
                    producerResponse.onAwait { it }
                    cancellation.onAwait { null }
                }
            } finally {
                // Runs on every exit path, so the map entry is dropped and the still-running
                // dialog coroutine is cancelled, letting coroutineScope return without waiting for
                // it.
                ongoingRequests.update { it - promptId }
                cancellation.cancel()
                producerResponse.cancel()
            }
        }

    private suspend fun handlePrompt(prompt: PromptRequest): Pair<String, PromptAnswer>? = when (prompt) {
        // TODO: maybe move fingerprint dialog here
        is PromptRequest.FingerprintPrompt -> withCancellation(prompt.promptId) {
            // The dialog's result is passed unchanged into the fingerprint answer.
            val answer = dialogManager.showSshFingerprintConfirmationDialog(prompt.originalPrompt, prompt.host, prompt.fingerprint)

            prompt.promptId to PromptAnswer.FingerprintAnswer(answer)
        }

        is PromptRequest.GenericPrompt -> withCancellation(prompt.promptId) {
            // Generic, passphrase and password prompts all share the same authentication dialog
            // flow.
            prompt.promptId to handleAuth(prompt.prompt)
        }

        is PromptRequest.PassphrasePrompt -> withCancellation(prompt.promptId) {
            prompt.promptId to handleAuth(prompt.prompt)
        }

        is PromptRequest.PasswordPrompt -> withCancellation(prompt.promptId) {
            prompt.promptId to handleAuth(prompt.prompt)
        }

        is PromptRequest.SshAddPrompt -> withCancellation(prompt.promptId) {
            prompt.promptId to handleSshAdd(prompt.keyPath)
        }
    }

    internal suspend fun handleAuth(prompt: String): PromptAnswer {
        // Clearing while reading means a stored error is shown in at most one dialog.
        val error = errorState.getAndUpdate { null } // read and set to null

        val response = getWithSingleUseAuthDialog(prompt, error)

        // For example, Skip gives action "skip" with an empty answer, and Answer gives "answer"
        // with the entered text.
        val action = when (response) {
            is AuthenticationDialogResult.Answer -> "answer"
            AuthenticationDialogResult.Cancel -> "cancel"
            AuthenticationDialogResult.Skip -> "skip"
        }

        val answer = when (response) {
            is AuthenticationDialogResult.Answer -> response.answer
            AuthenticationDialogResult.Cancel -> ""
            AuthenticationDialogResult.Skip -> ""
        }

        return PromptAnswer.AuthAnswer(action, answer)
    }

    internal suspend fun handleSshAdd(keyPath: String): PromptAnswer.SshAddAnswer {
        // The confirmation result is wrapped as is into the ssh-add answer.
        val result = dialogManager.showSshAgentAdditionConfirmationDialog(keyPath)

        return PromptAnswer.SshAddAnswer(result)
    }

    private suspend fun getWithSingleUseAuthDialog(
        prompt: String,
        error: String?,
    ): AuthenticationDialogResult {
        // The dialog is opened for this environment with the prompt text and the last error, which
        // may be null.
        val dialog = dialogManager.showAuthenticationDialog(id.environmentId, SingleStateFlow(prompt), SingleStateFlow(error))

        // The dialog is closed once request returns, so each dialog serves a single answer.
        return dialog.request().also {
            dialog.close()
        }
    }

}
