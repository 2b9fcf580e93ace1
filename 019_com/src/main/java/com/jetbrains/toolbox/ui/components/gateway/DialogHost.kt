/*
 * Shows whichever dialog the dialog manager is currently requesting, and picks the Compose dialog
 * from the view model's runtime type. DialogHost collects dialogRequests as state, starting from
 * null, so nothing is shown until a request arrives. Each branch reads its view model's fields and
 * sends the user's choice back through that view model's answer function. Authentication dialogs
 * also collect the view model's input, body and error flows. Their SSH prompt text goes through
 * localizeSshPrompt, which swaps known English prefixes for translated ones, and showLogsFiles
 * reaches only the SSH add failure content.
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

import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalDialogManager
import com.jetbrains.toolbox.viewmodel.dialogs.AgentQuitWithConcurrentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.AlertDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.AuthenticationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConcurrentAgentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConfirmationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.GatewayErrorDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.InputDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.NewParameterDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAddFailureDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAgentAdditionConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshEnvironmentAdditionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshFingerprintConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ToolInstallationMayFailDialogViewModel

import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.tinylog.kotlin.Logger

/**
 * Recomposes whenever dialogRequests emits a new value, so showing a new dialog or clearing the
 * current one needs no other call than emitting on that flow.
 */
@Composable
fun DialogHost(showLogsFiles: () -> Unit) {
    val i18n = LocalI18n.current
    val dialogManager = LocalDialogManager.current
    // Before the flow's first emission, and whenever it emits null, dialog is null and no branch
    // below runs. Each later emission replaces the dialog on screen.
    val dialog by dialogManager.dialogRequests.collectAsState(initial = null)

    // This runs on every recomposition, not once per dialog, so the same class name can be logged
    // many times while one dialog stays open.
    Logger.info("Received dialog: ${dialog?.javaClass?.name ?: "null"}")

    // Branches are tested top to bottom and the first matching type wins. A view model that also
    // matches a later, more general type must stay above it, and a type that matches no branch
    // renders nothing.
    dialog?.let { dialogVM ->
        when (dialogVM) {
            is AuthenticationDialogViewModel -> {
                // Recomposes the authentication dialog each time the view model publishes a new
                // input request. A null request is logged as the text "null".
                val inputRequest by dialogVM.inputRequests.collectAsState()
                val inputRequestText = inputRequest?.javaClass?.name ?: "null"
                Logger.info("Current input request: $inputRequestText")
                val okButtonText = i18n.tr("Send")
                val settingsButtonText = i18n.tr("Skip")
                val cancelButtonText = i18n.tr("Cancel")
                // The {{environment}} placeholder in the translated title is filled with
                // dialogVM.environmentId after translation.
                val title = i18n.tr("Authenticating to {{environment}}", "environment" to dialogVM.environmentId)

                val body by dialogVM.body.collectAsState()

                // localizeSshPrompt turns a null or empty body into "", so AuthenticationDialog
                // always gets a non-null string.
                val localizedBody = localizeSshPrompt(body, i18n)
                
                val error by dialogVM.error.collectAsState()
                AuthenticationDialog(
                    title,
                    localizedBody,
                    okButtonText,
                    settingsButtonText,
                    cancelButtonText,
                    error = error,
                    inputRequest = inputRequest
                )
            }

            is SshAddFailureDialogViewModel -> {
                // remember keyed on dialogVM keeps one lambda across recompositions and builds a
                // new one only when a different view model arrives, so ErrorDialog gets a stable
                // callback.
                val onAnswer = remember(dialogVM) { { dialogVM.answer() } }
                ErrorDialog(onAnswer = onAnswer) {
                    VerticalZebra(0.75.unit) {
                        ThrowableDialogContent(dialogVM, showLogsFiles, i18n)
                    }
                }
            }

            is SshAgentAdditionConfirmationViewModel -> {
                // The Boolean that ConfirmationDialog reports goes straight to the view model as
                // the user's yes or no.
                val answer = remember(dialogVM) { { given: Boolean -> dialogVM.answer(given) } }
                ConfirmationDialog(
                    onAnswer = answer,
                    content = {
                        SecondaryText(i18n.tr("Do you want to add following key to the ssh-agent?"))
                        Spacer(Modifier.height(.75.unit))
                        Text(dialogVM.keyPath, fontStyle = FontStyle.Italic)
                        Spacer(Modifier.height(.75.unit))
                        SecondaryText(i18n.tr("Adding the key will reduce the amount of passphrase prompts"))
                    }
                )
            }

            is SshFingerprintConfirmationViewModel -> {
                val answer = remember(dialogVM) { { given: Boolean -> dialogVM.answer(given) } }
                ConfirmationDialog(
                    onAnswer = answer,
                    content = {
                        // Fall back to the raw prompt when the fingerprint or host is unknown
                        dialogVM.fingerprint?.let { fingerprint ->
                            dialogVM.host?.let { host ->
                                VerticalZebra(verticalSpacing = .75.unit) {
                                    // The elvis fallback works because a completed VerticalZebra
                                    // call makes both lets return Unit rather than null. A null
                                    // host makes the inner let return null, and that null passes
                                    // out through the outer let to the elvis.
                                    HostFingerprint(i18n, host, fingerprint)
                                }
                            }
                        } ?: Text(dialogVM.prompt)
                    }
                )
            }

            is ToolInstallationMayFailDialogViewModel -> {
                // The view model's reason is shown as plain text under the bold heading.
                val answer = remember(dialogVM) { { given: Boolean -> dialogVM.answer(given) } }
                ConfirmationDialog(
                    onAnswer = answer,
                    content = {
                        Text(
                            i18n.tr("Tool installation may fail. Do you want to proceed?"),
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(1.5.unit))
                        Text(dialogVM.reason)
                    }
                )
            }

            is SshEnvironmentAdditionDialogViewModel -> {
                val onConnectionConfirmed = remember(dialogVM) { { given: Boolean -> dialogVM.answer(given) } }
                ConfirmationDialog(
                    okButtonText = "Connect",
                    cancelButtonText = "Cancel",
                    onAnswer = onConnectionConfirmed,
                    content = {
                        Text(i18n.tr("Confirm the SSH connection"), fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(1.5.unit))
                        VerticalZebra(verticalSpacing = .75.unit) {
                            // SshKeyDetails receives the whole view model and reads whatever key
                            // fields it shows from it.
                            SshKeyDetails(dialogVM,  i18n)
                        }
                    }
                )
            }

            is ConcurrentAgentConnectionDialogViewModel -> {
                // Same remembered Boolean callback pattern as the other confirmation branches.
                // True means the user chose Continue.
                val onConfirmationResult = remember(dialogVM) { { given : Boolean -> dialogVM.answer(given) } }
                ConfirmationDialog(
                    okButtonText = "Continue",
                    cancelButtonText = "Cancel",
                    onAnswer =  onConfirmationResult,
                    content = {
                        Text(i18n.tr("You are already connected to {{address}} from another computer.", "address" to dialogVM.address) )
                        Spacer(Modifier.height(1.5.unit))
                        VerticalZebra(verticalSpacing = .75.unit) {
                            ConcurrentDetails(i18n)
                        }
                    }
                )
            }

            is AgentQuitWithConcurrentConnectionDialogViewModel -> {
                // The text above the details names dialogVM.address through the {{address}}
                // placeholder, which is filled after translation.
                val onConfirmationResult = remember(dialogVM) { { given : Boolean -> dialogVM.answer(given) } }
                ConfirmationDialog(
                    okButtonText = "Continue",
                    cancelButtonText = "Cancel",
                    onAnswer =  onConfirmationResult,
                    content = {
                        Text(i18n.tr("You are already connected to this environment from another computer. To connect to {{address}}, the existing agent process must quit, which will terminate your other connection.", "address" to dialogVM.address))
                        Spacer(Modifier.height(1.5.unit))
                        VerticalZebra(verticalSpacing = .75.unit) {
                            AgentQuitDetails(i18n)
                        }
                    }
                )
            }

            is NewParameterDialogViewModel -> {
                // NewParameterDialog takes the view model directly, so any answer wiring for it
                // happens inside that composable.
                NewParameterDialog(dialogVM)
            }

            is ConfirmationDialogViewModel -> {
                // The labels and the title are localizable values on the view model, turned into
                // text with localize(i18n). dialogVM.answer is passed as it is, not wrapped in
                // remember.
                ConfirmationDialog(
                    dialogVM.okButtonText.localize(i18n),
                    dialogVM.cancelButtonText.localize(i18n),
                    onAnswer = dialogVM.answer,
                    title = {
                        Text(dialogVM.title.localize(i18n))
                    },
                    content = {
                        DescriptionList(dialogVM.content) {
                        }
                    }
                )
            }

            is AlertDialogViewModel -> {
                // Fields are passed unchanged. Any localization of the title, content or button
                // text is left to AlertDialog.
                AlertDialog(
                    dialogVM.alertLevel,
                    dialogVM.providerName,
                    dialogVM.title,
                    dialogVM.content,
                    dialogVM.okButtonText,
                    dialogVM.answer
                )
            }

            is InputDialogViewModel -> {
                // Cancel answers null and OK answers the entered string. The view model can
                // therefore tell a cancel apart from a confirmed empty input.
                val onCancel = remember(dialogVM) { { dialogVM.answer(null) } }
                val onOK = remember(dialogVM) { { value: String -> dialogVM.answer(value) } }
                InputDialog(
                    dialogVM.providerName,
                    dialogVM.initialValue,
                    dialogVM.inputType,
                    dialogVM.title,
                    dialogVM.content,
                    dialogVM.okButtonText,
                    dialogVM.cancelButtonText,
                    onCancel,
                    onOK
                )
            }

            is GatewayErrorDialogViewModel -> {
                val i18n = LocalI18n.current
                val okButtonText = dialogVM.okButtonText
                // ThrowableDialogContent here is the overload taking a provider name and an error,
                // unlike the view model overload used for SSH add failures.
                val onAnswer = remember(dialogVM) { { dialogVM.answer() } }
                ErrorDialog(
                    okButtonText = okButtonText,
                    onAnswer = onAnswer
                ) {
                    ThrowableDialogContent(dialogVM.providerName, dialogVM.error)
                }
            }
        }
    }
}

/**
 * Translates only the first known English phrase found, checked in the order below, and keeps the
 * rest of the prompt, such as a key path, untouched. Because replace is called with ignoreCase,
 * every occurrence of that phrase in any letter case is swapped for the translation.
 */
private fun localizeSshPrompt(prompt: String?, i18n: I18n): String {
    if (prompt.isNullOrEmpty()) return ""
    
    return when {
        // Checked first, so a prompt containing "password" never reaches the passphrase cases. For
        // example, "user@host's password:" becomes "user@host's " + tr("Password") + ":", and the
        // lowercase original gives way to the translation's own casing.
        prompt.contains("Password", ignoreCase = true) -> {
            prompt.replace("Password", i18n.tr("Password"), ignoreCase = true)
        }
        // trc passes a context string that translators see, so this prefix can be translated apart
        // from other uses of the same words. For example, "Enter passphrase for
        // /home/user/.ssh/id_rsa" keeps " /home/user/.ssh/id_rsa" after the translated prefix.
        prompt.contains("Enter passphrase for", ignoreCase = true) -> {
            prompt.replace(
                "Enter passphrase for", 
                i18n.trc(
                    "Prompt prefix that appears before SSH key filename, followed by key path. Complete message example: 'Enter passphrase for /home/user/.ssh/id_rsa'",
                    "Enter passphrase for"
                ),
                ignoreCase = true
            )
        }
        // This phrase does not contain "Enter passphrase for", so the earlier branch never catches
        // a bad-passphrase retry prompt. Only the error prefix is translated, and the key path
        // stays as it is.
        prompt.contains("Bad passphrase, try again for", ignoreCase = true) -> {
            prompt.replace(
                "Bad passphrase, try again for", 
                i18n.trc(
                    "Error message prefix that appears when user enters wrong SSH key passphrase, followed by key path. Complete message example: 'Bad passphrase, try again for /home/user/.ssh/id_rsa'",
                    "Bad passphrase, try again for"
                ),
                ignoreCase = true
            )
        }
        else -> {
            // Prompts matching none of the known phrases are shown exactly as received,
            // untranslated.
            prompt
        }
    }
}
