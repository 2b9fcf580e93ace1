/*
 * Converts prompt events from the SSH daemon into calls on the Toolbox prompt handler. For each
 * request kind it builds the matching SshPrompt and passes it to the handler with the request's
 * promptId. It casts the handler's SshPromptAnswer to the subtype that kind expects and converts
 * it back with toDto under the same promptId. No state is kept here; everything goes through
 * self.promptHandler.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.toolbox.openssh.SshPrompt
import com.jetbrains.toolbox.openssh.SshPromptAnswer

/**
 * Dispatches a single [PromptEvent] to the prompt handler of [self].
 *
 * Cancel and error events are only forwarded; request events are answered by the handler and the
 * resulting [PromptResponse] is passed to [sink].
 *
 * @param sink receives the response to a prompt request.
 */
@Suppress("LongMethod")
internal suspend fun handlePromptEventBody(
    promptEvent: PromptEvent,
    self: ToolboxPromptEventHandler,
    sink: suspend (PromptResponse) -> Unit,
) {
    when (promptEvent) {
        is PromptEvent.PromptCancelEvent -> {
            // A cancel only closes the auth session for that prompt id and sends nothing back.
            self.promptHandler.onAuthSessionClose(promptEvent.cancel.promptId)
        }
        is PromptEvent.PromptErrorEvent -> {
            when (val error = promptEvent.error) {
                is PromptError.AuthError -> {
                    // Auth errors are matched to a pending prompt by id, while ssh-add failures
                    // are reported by key path together with the error value.
                    self.promptHandler.reportError(error.promptId, error.message)
                }
                is PromptError.SshAddError -> {
                    self.promptHandler.notifyAddKeyToAgentFailed(error.keyPath, error.error)
                }
            }
        }
        is PromptEvent.PromptRequestEvent -> {
            val request = promptEvent.request
            // The when is an expression, so each branch must produce the PromptResponse; the
            // handler call suspends until it has an answer.
            val answer: PromptResponse = when (request) {
                is PromptRequest.PasswordPrompt -> {
                    val ui = SshPrompt.Password(request.originalPrompt, request.host)
                    // If the handler returns anything other than SshPromptAnswer.Auth, the cast
                    // throws and sink is never called for this prompt.
                    val handlerResponse = self.promptHandler.handle(request.promptId, ui)
                    (handlerResponse as SshPromptAnswer.Auth).toDto(request.promptId)
                }
                is PromptRequest.FingerprintPrompt -> {
                    val ui = SshPrompt.Fingerprint(request.originalPrompt, request.host, request.fingerprint)
                    // Fingerprint prompts expect a Fingerprint answer, unlike the Auth answer used
                    // by password, passphrase and generic prompts.
                    val handlerResponse = self.promptHandler.handle(request.promptId, ui)
                    (handlerResponse as SshPromptAnswer.Fingerprint).toDto(request.promptId)
                }
                is PromptRequest.PassphrasePrompt -> {
                    val ui = SshPrompt.Passphrase(request.originalPrompt, request.privateKeyPath)
                    val handlerResponse = self.promptHandler.handle(request.promptId, ui)
                    (handlerResponse as SshPromptAnswer.Auth).toDto(request.promptId)
                }
                is PromptRequest.GenericPrompt -> {
                    val ui = SshPrompt.Generic(request.originalPrompt)
                    val handlerResponse = self.promptHandler.handle(request.promptId, ui)
                    (handlerResponse as SshPromptAnswer.Auth).toDto(request.promptId)
                }
                is PromptRequest.SshAddPrompt -> {
                    // The handler's result goes straight into SshAddAnswer with no toDto step.
                    val handlerResponse = self.promptHandler.shouldAddKeyToSshAgent(request.keyPath)
                    PromptResponse(request.promptId, PromptAnswer.SshAddAnswer(handlerResponse))
                }
            }
            // sink is awaited, so this function returns only after the response has been handed
            // on.
            sink(answer)
        }
    }
}
