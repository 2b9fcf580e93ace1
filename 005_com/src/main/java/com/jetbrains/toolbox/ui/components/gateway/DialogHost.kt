/*
 * Shows whichever dialog the dialog manager currently requests. It picks a Compose dialog by the
 * runtime type of the requested view model and routes the user's answer back to that view model.
 * DialogHost collects dialogRequests as state, starting from null, so nothing is drawn until a
 * request arrives. Each branch reads the view model's fields or flows and builds localized text
 * through I18n. localizeSshPrompt translates a recognized prefix of a raw SSH prompt and keeps the
 * rest, such as a key path, as it is.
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
import com.jetbrains.toolbox.i18n.gettext.I18n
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

/**
 * Must run inside a composition that provides LocalI18n and LocalDialogManager, because both are
 * read as composition locals.
 */
@Composable
fun DialogHost(settingsModel: SettingsViewModel) {
    val i18n = LocalI18n.current

    // The provided manager must be a DialogManagerImpl, or this cast throws at composition time.
    val dialogManager = LocalDialogManager.current as DialogManagerImpl
    val currentDialog by dialogManager.dialogRequests.collectAsState(null)
    // This logs on every recomposition of DialogHost, not only when a new dialog arrives, so
    // repeated lines for one dialog are expected.
    Logger.info("Received dialog: ${currentDialog?.javaClass?.name ?: "null"}")
    // A null request renders nothing. The when takes the first matching is-branch, so a view model
    // that matches several types is shown by the earliest one.
    currentDialog?.let { dialog ->
        when (dialog) {
            is AuthenticationDialogViewModel -> {
                // The input request, body and error are collected as separate flows, so a change
                // in any one of them recomposes the dialog with the new value. The rest of the
                // dialog stays as it is.
                val inputRequest by dialog.inputRequests.collectAsState()
                Logger.info("Current input request: ${inputRequest?.javaClass?.name ?: "null"}")
                val body by dialog.body.collectAsState()
                val error by dialog.error.collectAsState()
                // The environment id fills the {{environment}} placeholder. The body goes through
                // localizeSshPrompt, so a null or empty body shows as an empty string.
                AuthenticationDialog(
                    title = i18n.tr("Authenticating to {{environment}}", "environment" to dialog.environmentId),
                    body = body.localizeSshPrompt(i18n),
                    okButtonText = i18n.tr("Send"),
                    skipButtonText = i18n.tr("Skip"),
                    cancelButtonText = i18n.tr("Cancel"),
                    textInputModel = inputRequest,
                    error = error,
                )
            }
            is SshAddFailureDialogViewModel -> {
                // Keying remember on the dialog keeps one callback while the same view model is
                // shown and builds a new one when another dialog replaces it.
                val onAnswer = remember(dialog) { { dialog.answer() } }
                ErrorDialog(onAnswer) {
                    // The rows come from authFailureZebraContent, which also receives
                    // settingsModel.
                    VerticalZebra(0.75.unit, content = authFailureZebraContent(i18n, dialog, settingsModel))
                }
            }
            is SshAgentAdditionConfirmationViewModel -> {
                val onAnswer = remember(dialog) { { answer: Boolean -> dialog.answer(answer) } }
                ConfirmationDialog(answer = onAnswer) {
                    // The key path sits between two localized sentences and is set in italics so
                    // it stands apart from the translated text.
                    SecondaryText(i18n.tr("Do you want to add following key to the ssh-agent?"))
                    Spacer(Modifier.height(0.75.unit))
                    Text(dialog.keyPath, fontStyle = FontStyle.Italic)
                    Spacer(Modifier.height(0.75.unit))
                    SecondaryText(i18n.tr("Adding the key will reduce the amount of passphrase prompts"))
                }
            }
            is SshFingerprintConfirmationViewModel -> {
                val onAnswer = remember(dialog) { { answer: Boolean -> dialog.answer(answer) } }
                ConfirmationDialog(answer = onAnswer) {
                    val fingerprint = dialog.fingerprint
                    // Without both fingerprint and host, the raw prompt is shown instead
                    fingerprint?.let {
                        val host = dialog.host
                        // If the fingerprint is set but host is null, this inner let yields null,
                        // so the elvis below still runs and shows the prompt. When both are set,
                        // VerticalZebra returns Unit, which is non-null, so the prompt is skipped.
                        host?.let {
                            VerticalZebra(0.75.unit, content = fingerprintHostContent(i18n, host, fingerprint))
                        }
                    } ?: run {
                        Text(dialog.prompt)
                    }
                }
            }
            is ToolInstallationMayFailDialogViewModel -> {
                val onAnswer = remember(dialog) { { answer: Boolean -> dialog.answer(answer) } }
                ConfirmationDialog(answer = onAnswer) {
                    Text(i18n.tr("Tool installation may fail. Do you want to proceed?"), fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(1.5.unit))
                    // The reason is shown as given, without translation, under the translated
                    // warning.
                    Text(dialog.reason)
                }
            }
            is SshEnvironmentAdditionDialogViewModel -> {
                val onAnswer = remember(dialog) { { answer: Boolean -> dialog.answer(answer) } }
                ConfirmationDialog(
                    okButtonText = "Connect",
                    cancelButtonText = "Cancel",
                    answer = onAnswer
                ) {
                    Text(i18n.tr("Confirm the SSH connection"), fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(1.5.unit))
                    // The details come from envAdditionZebraContent and sit under the bold
                    // heading.
                    VerticalZebra(0.75.unit, content = envAdditionZebraContent(dialog, i18n))
                }
            }
            is ConcurrentAgentConnectionDialogViewModel -> {
                ConfirmationDialog(
                    okButtonText = "Continue",
                    cancelButtonText = "Cancel",
                    answer = remember(dialog) { { answer: Boolean -> dialog.answer(answer) } }) {

                    // dialog.address fills the {{address}} placeholder.
                    Text(i18n.tr("You are already connected to {{address}} from another computer.", "address" to dialog.address))
                    Spacer(Modifier.height(1.5.unit))
                    VerticalZebra(0.75.unit, content = concurrentZebraContent(i18n))
                }
            }
            is AgentQuitWithConcurrentConnectionDialogViewModel -> {
                ConfirmationDialog(
                    okButtonText = "Continue",
                    cancelButtonText = "Cancel",
                    answer = remember(dialog) { { answer: Boolean -> dialog.answer(answer) } }) {

                    // This differs from the concurrent-connection branch in its message and its
                    // rows from agentQuitZebraContent; the buttons and answer wiring are the same.
                    Text(
                        i18n.tr("You are already connected to this environment from another computer. To connect to {{address}}, the existing agent process must quit, which will terminate your other connection.",
                            "address" to dialog.address))
                    Spacer(Modifier.height(1.5.unit))
                    VerticalZebra(0.75.unit, content = agentQuitZebraContent(i18n))
                }
            }
            is NewParameterDialogViewModel -> NewParameterDialog(dialog)
            is ConfirmationDialogViewModel -> ConfirmationDialog(dialog.okButtonText,
                    dialog.cancelButtonText,
                    answer = dialog.answer,
                    title = { Text(dialog.title) },
                    body = { Text(dialog.text) })

        }
    }

}

/**
 * Null or empty input returns "". Otherwise, at most one of three known English prompt fragments
 * is replaced with its translation, and any other text is kept. For example, "Enter passphrase for
 * /home/u/.ssh/id" keeps " /home/u/.ssh/id" after the translated prefix.
 */
private fun String?.localizeSshPrompt(i18n: I18n): String {
    if (this.isNullOrEmpty()) {
        return ""
    }

    // The checks run in this order and stop at the first match. A prompt containing both
    // "Password" and a passphrase prefix only gets "Password" translated. Matching ignores case,
    // and every occurrence is replaced.
    return if (this.contains("Password", ignoreCase = true)) {
        this.replace("Password", i18n.tr("Password"), ignoreCase = true)
    } else if (this.contains("Enter passphrase for", ignoreCase = true)) {
        // trc gives translators a context note, so the prefix is translated knowing that a key
        // path follows.
        this.replace(
            "Enter passphrase for",
            i18n.trc(
                "Prompt prefix that appears before SSH key filename, followed by key path. Complete message example: 'Enter passphrase for /home/user/.ssh/id_rsa'",
                "Enter passphrase for",
            ),
            ignoreCase = true,
        )
    } else if (this.contains("Bad passphrase, try again for", ignoreCase = true)) {
        // This is a separate prefix from the passphrase request, so the retry message gets its own
        // translation and context note.
        this.replace(
            "Bad passphrase, try again for",
            i18n.trc(
                "Error message prefix that appears when user enters wrong SSH key passphrase, followed by key path. Complete message example: 'Bad passphrase, try again for /home/user/.ssh/id_rsa'",
                "Bad passphrase, try again for",
            ),
            ignoreCase = true,
        )
    } else {
        // Prompts with none of the known fragments are returned unchanged, untranslated.
        this
    }
}
