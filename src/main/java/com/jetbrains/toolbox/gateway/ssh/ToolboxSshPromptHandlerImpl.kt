/*
 * Answers SSH prompts for one dev environment by showing dialogs through the dialog manager. Each
 * session keeps one authentication dialog in authDialogs, and dialogStack counts the dialogs that
 * are open. Password prompts first try the password store, answered passwords are saved, and
 * reportError forgets them. handleAuth and reportError change the open dialog's body and error
 * text through state flows. onAuthSessionClose closes the dialog and lowers the count, which
 * dialogVisible turns into a flag for collectDialogVisibility.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.manager.AuthenticationDialogResult
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import com.jetbrains.toolbox.openssh.SshPrompt
import com.jetbrains.toolbox.openssh.SshPromptAnswer
import com.jetbrains.toolbox.openssh.SshPromptHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/**
 * Implementation of [SshPromptHandler] that interacts with [DialogManager]
 */
class ToolboxSshPromptHandlerImpl(
    private val devEnvironmentId: DevEnvironmentId,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val dialogManager: DialogManager,
    private val passwordStore: SshPasswordStore,
) : SshPromptHandler {
    /**
     * Holds handles to authentication dialogs that we currently have open.
     */
    private val authDialogs = MutableStateFlow(emptyMap<String, AuthDialogState>())

    /**
     * Keeps track of how many dialogs are currently open.
     */
    private val dialogStack = MutableStateFlow(0)

    /**
     * True while the count is above zero. Each read builds a new mapped flow from dialogStack.
     */
    val dialogVisible: StateFlow<Boolean>
        get() = dialogStack.mapState { it > 0 }

    /**
     * Wraps the given [block] with incrementing counter while it is running.
     */
    private inline fun <T> withDialogCounter(block: () -> T): T {
        // The decrement sits in finally, so a dialog call that throws or is cancelled cannot leave
        // the count stuck above zero.
        dialogStack.update { it + 1 }
        try {
            return block()
        } finally {
            dialogStack.update { it - 1 }
        }
    }

    override suspend fun handle(sessionId: String, prompt: SshPrompt.Password): SshPromptAnswer.Auth {
        // A stored password for this host is returned at once, without showing a dialog.
        passwordStore.getPassword(devEnvironmentId, prompt.host)?.let {
            return SshPromptAnswer.Auth.Answer(it)
        }

        // Only an Answer is stored. Cancel and Skip leave the store unchanged.
        return handleAuth(sessionId, prompt).also {
            if (it is SshPromptAnswer.Auth.Answer) {
                passwordStore.storePassword(devEnvironmentId, prompt.host, it.value)
            }
        }
    }

    override suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase): SshPromptAnswer.Auth =
        handleAuth(sessionId, prompt)

    override suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint): SshPromptAnswer.Fingerprint {
        val answer = withDialogCounter {
            dialogManager.showSshFingerprintConfirmationDialog(prompt.originalPrompt, prompt.fingerprint, prompt.host)
        }
        return if (answer) SshPromptAnswer.Fingerprint.YES else SshPromptAnswer.Fingerprint.NO
    }

    override fun reportError(sessionId: String, error: String) {
        // Drops the stored password so the next password prompt shows the dialog instead of
        // replaying a rejected value. Sessions without an open dialog get no error text.
        passwordStore.forgetPassword(devEnvironmentId)
        val state = authDialogs.value[sessionId] ?: return
        state.errorState.value = error
    }

    override suspend fun onAuthSessionClose(sessionId: String) {
        // getAndUpdate returns the map as it was before the removal, so indexing it yields the
        // removed state. That is null when the session had no dialog, and then the count stays
        // unchanged.
        val removed = authDialogs.getAndUpdate { dialogs -> dialogs - sessionId }[sessionId]
        // The count is lowered here, not in handleAuth, because an authentication dialog stays
        // open across requests until its session closes. The decrement runs only when close()
        // returns a non-null value.
        removed?.handle?.close()?.let {
            dialogStack.update { it - 1 }
        }
    }

    override suspend fun shouldAddKeyToSshAgent(keyPath: String): Boolean =
        dialogManager.showSshAgentAdditionConfirmationDialog(keyPath)

    override suspend fun notifyAddKeyToAgentFailed(keyPath: String, error: String) {
        dialogManager.showSshAddFailureDialog(keyPath, error)
    }

    suspend fun collectDialogVisibility(handler: suspend () -> Unit) {
        // collectLatest cancels a running handler when visibility changes. The handler runs only
        // when the new value is true.
        dialogVisible.collectLatest { visible ->
            if (visible) handler()
        }
    }

    /**
     * Shows the authentication dialog for [sessionId], reusing an already open one, and waits for the user's answer.
     */
    private suspend fun handleAuth(sessionId: String, prompt: SshPrompt): SshPromptAnswer.Auth {
        // An open dialog for the session is reused, and only its body text is replaced. The count
        // goes up only when a new dialog is created.
        val state = authDialogs.value[sessionId]?.also { it.bodyState.value = prompt.originalPrompt } ?: run {
            dialogStack.update { it + 1 }

            val errorState = MutableStateFlow("")
            val bodyState = MutableStateFlow(prompt.originalPrompt)

            val handle = dialogManager.showAuthenticationDialog(devEnvironmentId.environmentId, bodyState, errorState)
            authDialogs.update {
                it + (sessionId to AuthDialogState(handle, errorState, bodyState))
            }
            // This is a second instance holding the same handle and flows as the stored one, so
            // changes through either reach the same dialog.
            AuthDialogState(handle, errorState, bodyState)
        }

        val response = state.handle.request().also {
            // The error text is cleared after each answer, so a failure message from one attempt
            // is not shown on the next request.
            state.errorState.value = ""
        }

        return when (response) {
            is AuthenticationDialogResult.Answer -> SshPromptAnswer.Auth.Answer(response.answer)

            // When the environment is not found, this returns Cancel without disconnecting.
            // Otherwise it disconnects only when exactly one Connectable feature exists.
            AuthenticationDialogResult.Cancel -> {
                val environment: DevEnvironment = with(DevEnvironmentManagerExtensions) {
                    devEnvironmentManager.findEnvironment(devEnvironmentId)
                } ?: return SshPromptAnswer.Auth.Cancel
                environment.getFeatures()
                    ?.filterIsInstance<DevEnvironmentFeature.Connectable>()
                    ?.singleOrNull()
                    ?.disconnect()
                SshPromptAnswer.Auth.Cancel
            }

            AuthenticationDialogResult.Skip -> SshPromptAnswer.Auth.Skip
        }
    }

    /**
     * Pairs a dialog handle with the body and error flows that dialog displays.
     */
    private data class AuthDialogState(
        val handle: MultipleAnswerDialogHandle,
        val errorState: MutableStateFlow<String>,
        val bodyState: MutableStateFlow<String>,
    )
}
