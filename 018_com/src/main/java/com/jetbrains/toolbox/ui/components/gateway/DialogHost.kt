/*
 * Shows whichever dialog the dialog manager currently requests, picking a composable by the
 * runtime type of the requested view model. DialogHost collects the manager's dialogRequests flow
 * as Compose state, so each new emission recomposes it and switches the shown dialog. Each branch
 * reads fields from its view model to build the dialog content. The user's choice goes back
 * through that view model's answer callback. Authentication dialogs also collect their own input,
 * body and error flows, and when the request is null nothing is drawn.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.toolbox.ui.LocalDialogManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.dialogs.AgentQuitWithConcurrentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.AuthenticationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConcurrentAgentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConfirmationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.dialogs.NewParameterDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAddFailureDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAgentAdditionConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshEnvironmentAdditionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshFingerprintConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ToolInstallationMayFailDialogViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.tinylog.kotlin.Logger

@Composable
fun DialogHost(settingsModel: SettingsViewModel) {
    val i18n = LocalI18n.current
    // The cast needs the composition local to hold a DialogManagerImpl, because only that type is
    // used for dialogRequests here; any other implementation makes this line throw
    // ClassCastException.
    val dialogManager = LocalDialogManager.current as DialogManagerImpl

    // The initial value is null, so until the first request arrives the null branch runs and
    // nothing is shown.
    val currentDialog by dialogManager.dialogRequests.collectAsState(null)

    // This sits in the composable body, so it logs on every recomposition of DialogHost, not only
    // when a new dialog arrives.
    Logger.info("Received dialog: ${currentDialog?.let { it::class.java.name } ?: "null" }")

    // Branches are tested top to bottom. The generic ConfirmationDialogViewModel case near the end
    // therefore gets only dialogs that no earlier type matched. A type matching no branch draws
    // nothing.
    when (val dialog = currentDialog) {
        is AuthenticationDialogViewModel -> {
            // collectAsState without an initial value reads the current value of a StateFlow, so
            // the prompt updates in place as the view model moves through successive input
            // requests.
            val currentInputRequest by dialog.inputRequests.collectAsState()
            Logger.info("Current input request: ${currentInputRequest?.let { it::class.java.name } ?: "null" }")

            val body by dialog.body.collectAsState()
            val error by dialog.error.collectAsState()
            AuthenticationDialog(
                title = i18n.tr("Authenticating to {{environment}}", "environment" to dialog.environmentId),
                body = body,
                okButtonText = i18n.tr("Send"),
                cancelButtonText = i18n.tr("Cancel"),
                error = error,
                inputRequest = currentInputRequest,
            )
        }
        is SshAddFailureDialogViewModel -> {
            // remember(dialog) keeps one callback instance while the same dialog is shown and
            // builds a new one when the dialog changes. This way ErrorDialog is not handed a fresh
            // lambda on every recomposition. Here answer takes no argument.
            ErrorDialog(remember(dialog) { { dialog.answer() } }) {
                VerticalZebra(0.75.unit) {
                    SshAddFailureDetails(i18n, dialog, settingsModel)
                }
            }
        }
        is SshAgentAdditionConfirmationViewModel -> {
            // The answer lambda forwards the user's confirmation result unchanged to
            // dialog.answer.
            ConfirmationDialog(
                answer = remember(dialog) { { answer -> dialog.answer(answer) } },
                text = {
                    SecondaryText(i18n.tr("Do you want to add following key to the ssh-agent?"))
                    Spacer(modifier = Modifier.height(0.75.unit))
                    Text(dialog.keyPath, fontStyle = FontStyle.Italic)
                    Spacer(modifier = Modifier.height(0.75.unit))
                    SecondaryText(i18n.tr("Adding the key will reduce the amount of passphrase prompts"))
                }
            )
        }
        is SshFingerprintConfirmationViewModel -> {
            // Shows the host and fingerprint when both are known, otherwise the view model's raw
            // prompt.
            ConfirmationDialog(
                answer = remember(dialog) { { answer -> dialog.answer(answer) } },
                text = {
                    val fingerprint = dialog.fingerprint
                    val host = dialog.host
                    if (fingerprint == null || host == null) {
                        // Reached when either fingerprint or host is null. Copying them into local
                        // vals first lets the else branch use them smart-cast to non-null.
                        Text(dialog.prompt)
                    } else {
                        VerticalZebra(0.75.unit) { FingerprintHostDetails(i18n, host, fingerprint) }
                    }
                }
            )
        }
        is ToolInstallationMayFailDialogViewModel -> {
            // Shows a fixed bold question, then the view model's reason for the possible failure.
            ConfirmationDialog(
                answer = remember(dialog) { { answer -> dialog.answer(answer) } },
                text = {
                    Text(i18n.tr("Tool installation may fail. Do you want to proceed?"), fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(1.5.unit))
                    Text(dialog.reason)
                }
            )
        }
        is SshEnvironmentAdditionDialogViewModel -> {
            // The button labels in this branch are literal strings and are not passed through
            // i18n.tr.
            ConfirmationDialog(
                okButtonText = "Connect",
                cancelButtonText = "Cancel",
                answer = remember(dialog) { { answer -> dialog.answer(answer) } },
                text = {
                    Text(i18n.tr("Confirm the SSH connection"), fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(1.5.unit))
                    VerticalZebra(0.75.unit) {
                        SshEnvironmentDetails(dialog, i18n)
                    }
                }
            )
        }
        is ConcurrentAgentConnectionDialogViewModel -> {
            // The localized text fills in dialog.address, and the details block below adds the
            // explanation.
            ConfirmationDialog(
                okButtonText = "Continue",
                cancelButtonText = "Cancel",
                answer = remember(dialog) { { answer -> dialog.answer(answer) } },
                text = {
                    Text(i18n.tr("You are already connected to {{address}} from another computer.", "address" to dialog.address))
                    Spacer(modifier = Modifier.height(1.5.unit))
                    VerticalZebra(0.75.unit) { ConcurrentAgentDetails(i18n) }
                }
            )
        }
        is AgentQuitWithConcurrentConnectionDialogViewModel -> {
            // The message substitutes dialog.address into a string built by concatenation, so
            // translation lookups must use the joined text.
            ConfirmationDialog(
                okButtonText = "Continue",
                cancelButtonText = "Cancel",
                answer = remember(dialog) { { answer -> dialog.answer(answer) } },
                text = {
                    Text(
                        i18n.tr(
                            "You are already connected to this environment from another computer. To connect to {{address}}," +
                                    " the existing agent process must quit, which will terminate your other connection.",
                            "address" to dialog.address
                        )
                    )
                    Spacer(modifier = Modifier.height(1.5.unit))
                    VerticalZebra(0.75.unit) { AgentQuitDetails(i18n) }
                }
            )
        }
        is NewParameterDialogViewModel -> {
            // This dialog gets the whole view model and handles its own state and answers.
            NewParameterDialog(dialog)
        }
        is ConfirmationDialogViewModel -> {
            // dialog.answer is passed through directly as the callback, with no remember wrapper,
            // and the title and labels come straight from the view model.
            ConfirmationDialog(
                okButtonText = dialog.okButtonText,
                cancelButtonText = dialog.cancelButtonText,
                answer = dialog.answer,
                title = {
                    Text(dialog.title)
                },
                text = { Text(dialog.text) }
            )
        }

        // The null branch draws nothing.
        null -> {}
    }
}
