/*
 * Shows modal dialogs one after another and returns the user's answers to the suspending callers.
 * Each show method builds a dialog view model whose callback completes a CompletableDeferred.
 * showDialog then publishes that model through a state flow, activates the UI and waits until the
 * dialog closes. A mutex makes later requests wait for the current dialog to close, so
 * dialogRequests holds at most one model at a time, and null when no dialog is open. Most methods
 * suspend until answered; the authentication dialog is instead launched in the scope, and its
 * caller gets a handle straight away.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.manager.AuthenticationDialogResult
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.GdprLogsConfirmationResult
import com.jetbrains.toolbox.manager.InputType
import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class DialogManagerImpl(private val scope: CoroutineScope, private val uiGlobalState: UIGlobalState) : DialogManager {

    /**
     * Held for the whole lifetime of a dialog, so a second caller suspends in withLock until the
     * first dialog closes.
     */
    private val dialogMutex = Mutex()

    /**
     * Observed by the UI; it is the current dialog's view model while one is shown, otherwise
     * null.
     */
    val dialogRequests = MutableStateFlow<DialogViewModel?>(null)

    // Dialogs are shown one at a time; the lock is held until the dialog is closed.
    private suspend fun showDialog(repr: InternalDialogRepresentation) = dialogMutex.withLock {
        try {
            Logger.info("Showing dialog of type: ${repr.viewModel.javaClass.name}")
            dialogRequests.value = repr.viewModel
            // Runs after the model is published, so the activated UI finds the dialog already in
            // the flow.
            uiGlobalState.processEvent(UIEvent.Activate)
            // Suspends while still holding the lock; for dialogFactory dialogs this returns once
            // the answer deferred completes.
            repr.awaitClosed()
        } finally {
            // Runs in finally so the UI is cleared even when the wait is cancelled or throws,
            // rather than leaving a dialog that no waiter remains for.
            dialogRequests.value = null
            Logger.info("Closing dialog of type: ${repr.viewModel.javaClass.name}")
        }
    }

    override suspend fun showAuthenticationDialog(
        devEnvironmentId: String,
        body: StateFlow<String>,
        error: StateFlow<String>
    ): MultipleAnswerDialogHandle {
        // Starts null; the handle can later put a callback here, which the view model reads to
        // send the user's input back.
        val internalInputRequests = MutableStateFlow<((AuthenticationDialogResult) -> Unit)?>(null)
        val awaitClosed = CompletableDeferred<Unit>()
        val viewModel = AuthenticationDialogViewModel(devEnvironmentId, body, error, internalInputRequests.asStateFlow())
        // Closing is signalled through awaitClosed, which the handle completes, not through an
        // answer value.
        val internalRepr = InternalDialogRepresentation(viewModel) { awaitClosed.await() }
        val handle = MultipleAnswerDialogHandleImpl(internalInputRequests, awaitClosed)
        // Launched rather than awaited, so the caller gets the handle even while another dialog
        // still holds the mutex; the dialog is queued and shown when the lock frees.
        scope.launch { showDialog(internalRepr) }
        return handle
    }

    override suspend fun showSshEnvironmentAdditionDialog(host: String, user: String?, port: Int?): Boolean =
        dialogFactory { answer ->
            SshEnvironmentAdditionDialogViewModel(host, user, port, answer::complete)
        }

    override suspend fun showNewParameterDialog(title: LocalizableString, providerName: String): Pair<String, String>? =
        dialogFactory { answer ->
            NewParameterDialogViewModel(title, providerName, answer::complete)
        }

    override suspend fun showConcurrentConnectionDialog(address: String, hostIdentity: String): Boolean =
        dialogFactory { answer ->
            ConcurrentAgentConnectionDialogViewModel(address, hostIdentity, answer::complete)
        }

    private suspend fun <T> withAnswer(block: suspend (CompletableDeferred<T>) -> T): T {
        // The deferred is a child of the caller's job. If the caller is cancelled, the deferred is
        // cancelled, so the awaits throw and showDialog's finally clears the dialog.
        val completable = CompletableDeferred<T>(currentCoroutineContext().job)
        return block(completable)
    }

    /**
     * The factory gets the deferred so the view model's callback (for example answer::complete)
     * can deliver the result. A second complete on an already completed deferred is ignored, so
     * the first answer wins.
     */
    private suspend fun <T> dialogFactory(viewModelFactory: (CompletableDeferred<T>) -> DialogViewModel): T =
        withAnswer { answer ->
            showDialog(InternalDialogRepresentation(viewModelFactory(answer)) { answer.await() })
            // showDialog has already waited for this deferred, so this await returns the stored
            // answer at once and releases nothing new.
            return@withAnswer answer.await()
        }

    override suspend fun showSshAgentAdditionConfirmationDialog(keyPath: String): Boolean = dialogFactory { answer ->
        SshAgentAdditionConfirmationViewModel(keyPath, answer::complete)
    }

    override suspend fun showSshFingerprintConfirmationDialog(
        prompt: String,
        fingerprint: String?,
        host: String?
    ): Boolean = dialogFactory { answer ->
        SshFingerprintConfirmationViewModel(prompt, fingerprint, host, answer::complete)
    }

    override suspend fun showToolInstallationMayFailDialog(reason: String): Boolean = dialogFactory { answer ->
        ToolInstallationMayFailDialogViewModel(reason, answer::complete)
    }

    /**
     * The view model's callback takes no value, so it is adapted to complete the deferred with
     * Unit; the call returns once the dialog is dismissed.
     */
    override suspend fun showSshAddFailureDialog(keyPath: String, reason: String): Unit = dialogFactory { answer ->
        SshAddFailureDialogViewModel(keyPath, reason) { answer.complete(Unit) }
    }

    override suspend fun showShouldQuitServerWithConcurrentConnectionDialog(
        address: String,
        hostIdentity: String
    ): Boolean = dialogFactory { answer ->
        AgentQuitWithConcurrentConnectionDialogViewModel(address, hostIdentity, answer::complete)
    }

    override suspend fun showAlertDialog(
        alertLevel: AlertLevel,
        title: LocalizableString,
        message: List<DescriptionTree>,
        okButtonText: LocalizableString,
        providerName: String?
    ): Unit = dialogFactory { answer ->
        AlertDialogViewModel(
            providerName = providerName,
            alertLevel = alertLevel,
            title = title,
            content = message,
            okButtonText = okButtonText
        ) { answer.complete(Unit) }
    }

    override suspend fun showInputDialog(
        title: LocalizableString,
        message: List<DescriptionTree>,
        inputType: InputType,
        initialValue: String?,
        okButtonText: LocalizableString,
        cancelButtonText: LocalizableString,
        providerName: String?
    ): String? = dialogFactory { answer ->
        InputDialogViewModel(
            providerName = providerName,
            title = title,
            content = message,
            inputType = inputType,
            initialValue = initialValue,
            okButtonText = okButtonText,
            cancelButtonText = cancelButtonText,
            answer = answer::complete
        )
    }

    override suspend fun showGatewayErrorDialog(
        providerName: String,
        devEnvironmentId: String?,
        okButtonText: LocalizableString,
        error: Throwable
    ): Unit = dialogFactory { answer ->
        GatewayErrorDialogViewModel(
            providerName = providerName,
            devEnvironmentId = devEnvironmentId,
            okButtonText = okButtonText,
            error = error,
            answer = { answer.complete(Unit) }
        )
    }

    override suspend fun showConfirmationDialog(
        title: LocalizableString,
        message: List<DescriptionTree>,
        confirmButtonText: LocalizableString,
        cancelButtonText: LocalizableString,
        providerName: String?
    ): Boolean = dialogFactory { answer ->
        ConfirmationDialogViewModel(
            providerName = providerName,
            title = title,
            content = message,
            okButtonText = confirmButtonText,
            cancelButtonText = cancelButtonText
        ) { answer.complete(it) }
    }

    /**
     * Suspends until the view model reports one GdprLogsConfirmationResult, queued behind any
     * dialog already showing.
     */
    override suspend fun showGdprLogsConfirmationDialog(): GdprLogsConfirmationResult {
        return dialogFactory { answer ->
            GdprLogsConfirmationDialogViewModel(answer::complete)
        }
    }
}
