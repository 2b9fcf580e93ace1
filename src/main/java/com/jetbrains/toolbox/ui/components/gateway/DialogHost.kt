/*
 * Shows whichever dialog the dialog manager currently emits, picking a composable from the view
 * model's runtime type and wiring that composable's buttons back to the view model's answer
 * callback. Requests are collected as Compose state starting from null, so nothing is drawn until
 * a request arrives, and a later null emission removes the dialog. Most branches wrap answer in a
 * lambda remembered per dialog instance, so the callback is rebuilt only when a new view model
 * arrives. The authentication branch also collects the view model's own flows, and passes its body
 * through localizeSshPrompt, which swaps known English SSH prompt prefixes for translated text.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.GdprLogsConfirmation
import com.jetbrains.toolbox.ui.LocalDialogManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.dialogs.AgentQuitWithConcurrentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.AlertDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.AuthenticationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConcurrentAgentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConfirmationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.DialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.GatewayErrorDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.GdprLogsConfirmationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.InputDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.NewParameterDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAddFailureDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAgentAdditionConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshEnvironmentAdditionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshFingerprintConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ToolInstallationMayFailDialogViewModel
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.VSpacer
import org.tinylog.kotlin.Logger

/**
 * Takes showLogsFiles only for the SSH key failure dialog's log link; every other action goes to
 * the dialog view model.
 */
@Composable
internal fun DialogHost(showLogsFiles: () -> Unit) {
  val i18n = LocalI18n.current
  val dialogManager = LocalDialogManager.current
  // Each new emission recomposes the host and swaps the shown dialog; the initial null means no
  // dialog on first composition.
  val currentDialog by dialogManager.dialogRequests.collectAsState(null)
  val dialogName = currentDialog?.javaClass?.name ?: "null"
  // Runs on every recomposition, not only when a new request arrives, so the same dialog name can
  // be logged repeatedly.
  Logger.info("Received dialog: $dialogName")
  // Branches are tested top to bottom and the first matching type wins, so the position of a
  // branch decides which dialog a view model gets if it matches more than one type.
  when (val dialog = currentDialog) {
    is AuthenticationDialogViewModel -> {
      // Called without an initial value, so the three flows read here must be state flows; the
      // dialog updates as the view model moves between input requests, body text and errors.
      val currentInputRequest by dialog.inputRequests.collectAsState()
      val inputRequestName = currentInputRequest?.javaClass?.name ?: "null"
      Logger.info("Current input request: $inputRequestName")
      val body by dialog.body.collectAsState()
      val error by dialog.error.collectAsState()
      AuthenticationDialog(
        i18n.tr("Authenticating to {{environment}}", "environment" to dialog.environmentId),
        localizeSshPrompt(body, i18n),
        i18n.tr("Send"), i18n.tr("Skip"), i18n.tr("Cancel"),
        error = error,
        inputRequest = currentInputRequest
      )
    }

    is SshAddFailureDialogViewModel -> {
      // Keyed on the dialog so a new view model gets a fresh close callback while recompositions
      // of the same one reuse it.
      val onClose = remember(dialog) {
        {
          dialog.answer()
        }
      }
      ErrorDialog(onClose) {
        SpacedColumn(0.75.unit) {
          Text(i18n.tr("Failed to add following SSH key to ssh-agent"), fontWeight = FontWeight.Bold)
          CodeBlock(dialog.keyPath)
          Link(i18n.tr("Check logs for more information about error"), onClick = showLogsFiles)
          Bulletpoints(
            i18n.tr("Check if you use proper ssh-agent for the connection"),
            i18n.tr("3rd party ssh-agents like 1Password might require manual key addition using proper application")
          )
          Text(i18n.tr("Reason:"))
          // Every "@" is removed from the reason before it is shown.
          CodeBlock(dialog.reason.replace("@", ""))
        }
      }
    }

    is SshAgentAdditionConfirmationViewModel -> {
      // Same remember pattern as the other confirmations: the Boolean from the dialog's buttons
      // goes straight to the view model.
      val onAnswer = remember(dialog) {
        {
          answer: Boolean ->
          dialog.answer(answer)
        }
      }
      ConfirmationDialog(onAnswer = onAnswer) {
        SecondaryText(i18n.tr("Do you want to add following key to the ssh-agent?"))
        VSpacer(0.75.unit)
        Text(dialog.keyPath, fontStyle = FontStyle.Italic)
        VSpacer(0.75.unit)
        SecondaryText(i18n.tr("Adding the key will reduce the amount of passphrase prompts"))
      }
    }

    is SshFingerprintConfirmationViewModel -> {
      val onAnswer = remember(dialog) {
        {
          answer: Boolean ->
          dialog.answer(answer)
        }
      }
      ConfirmationDialog(onAnswer = onAnswer) {
        val fingerprint = dialog.fingerprint
        val host = dialog.host
        // The structured host and fingerprint layout needs both values; if either is null the raw
        // prompt text is shown instead.
        if (fingerprint != null && host != null) {
          SpacedColumn(0.75.unit) {
            Text(i18n.tr("The authenticity of host"))
            CodeBlock(host)
            Text(i18n.tr("can't be established. The fingerprint is:"))
            CodeBlock(fingerprint)
            Text(i18n.tr("Are you sure you want to continue connecting?"))
          }
        } else {
          Text(dialog.prompt)
        }
      }
    }

    is ToolInstallationMayFailDialogViewModel -> {
      val onAnswer = remember(dialog) {
        {
          answer: Boolean ->
          dialog.answer(answer)
        }
      }
      ConfirmationDialog(onAnswer = onAnswer) {
        Text(i18n.tr("Tool installation may fail. Do you want to proceed?"), fontWeight = FontWeight.Bold)
        VSpacer(1.5.unit)
        Text(dialog.reason)
      }
    }

    is SshEnvironmentAdditionDialogViewModel -> {
      val onAnswer = remember(dialog) {
        {
          answer: Boolean ->
          dialog.answer(answer)
        }
      }
      ConfirmationDialog("Connect", "Cancel", onAnswer = onAnswer) {
        Text(i18n.tr("Confirm the SSH connection"), fontWeight = FontWeight.Bold)
        VSpacer(1.5.unit)
        SpacedColumn(0.75.unit) {
          SecondaryText("Host: ${dialog.host}")
          // User and port lines appear only when set; the port is turned into a string for the
          // translation placeholder.
          dialog.user?.let {
            SecondaryText(i18n.tr("User: {{user}}", "user" to it))
          }
          dialog.port?.let {
            SecondaryText(i18n.tr("Port: {{port}}", "port" to "$it"))
          }
        }
      }
    }

    is ConcurrentAgentConnectionDialogViewModel -> {
      val onAnswer = remember(dialog) {
        {
          answer: Boolean ->
          dialog.answer(answer)
        }
      }
      ConfirmationDialog("Continue", "Cancel", onAnswer = onAnswer) {
        Text(i18n.tr("You are already connected to {{address}} from another computer.", "address" to dialog.address))
        VSpacer(1.5.unit)
        SpacedColumn(0.75.unit) {
          Text(i18n.tr("Do you want to drop existing connection and continue connecting?"))
          Text(i18n.tr("Unsaved work on the other machine may be lost."))
        }
      }
    }

    is AgentQuitWithConcurrentConnectionDialogViewModel -> {
      val onAnswer = remember(dialog) {
        {
          answer: Boolean ->
          dialog.answer(answer)
        }
      }
      ConfirmationDialog("Continue", "Cancel", onAnswer = onAnswer) {
        Text(i18n.tr("You are already connected to this environment from another computer. To connect to {{address}}, the existing agent process must quit, which will terminate your other connection.", "address" to dialog.address))
        VSpacer(1.5.unit)
        SpacedColumn(0.75.unit) {
          Text(i18n.tr("Do you want to drop existing connection and continue connecting?"))
          Text(i18n.tr("Unsaved work on the other machine may be lost."))
        }
      }
    }

    is NewParameterDialogViewModel -> {
      // The whole view model is handed over, so that dialog reads and answers it itself.
      NewParameterDialog(dialog)
    }

    is ConfirmationDialogViewModel -> {
      // Unlike the SSH branches, answer is passed directly rather than wrapped in a remembered
      // lambda, and button texts and title are localized from the view model's own values.
      ConfirmationDialog(
        dialog.okButtonText.localize(i18n),
        dialog.cancelButtonText.localize(i18n),
        onAnswer = dialog.answer,
        title = {
          Text(dialog.title.localize(i18n))
        }
      ) {
        DescriptionList(dialog.content)
      }
    }

    is GdprLogsConfirmationDialogViewModel -> {
      GdprLogsConfirmation(dialog.answer)
    }

    is AlertDialogViewModel -> {
      AlertDialog(dialog.alertLevel, dialog.providerName, dialog.title, dialog.content, dialog.okButtonText, dialog.answer)
    }

    is InputDialogViewModel -> {
      val providerName = dialog.providerName
      val initialValue = dialog.initialValue
      val inputType = dialog.inputType
      val title = dialog.title
      val content = dialog.content
      val okButtonText = dialog.okButtonText
      val cancelButtonText = dialog.cancelButtonText
      // Both callbacks reach the same answer method: cancel sends null, confirm sends the entered
      // string.
      val onCancel = remember(dialog) {
        {
          dialog.answer(null)
        }
      }
      val onAnswer = remember(dialog) {
        {
          answer: String ->
          dialog.answer(answer)
        }
      }
      InputDialog(providerName, initialValue, inputType, title, content, okButtonText, cancelButtonText, onCancel, onAnswer)
    }

    is GatewayErrorDialogViewModel -> {
      val okButtonText = dialog.okButtonText
      val onClose = remember(dialog) {
        {
          dialog.answer()
        }
      }
      // The view model's button text labels the action, and closing answers with no value.
      ErrorDialog(onClose, actionText = okButtonText) {
        ThrowableDialogContent(dialog.providerName, dialog.error)
      }
    }

    // A null request draws nothing, which is how a dialog is closed.
    null -> {
    }
  }
}

/**
 * Returns "" for a null or empty prompt. Only the first matching case is applied, in this order:
 * "Password", then "Enter passphrase for", then "Bad passphrase, try again for"; any other prompt
 * is returned unchanged.
 */
private fun localizeSshPrompt(prompt: String?, i18n: I18n): String {
  if (prompt.isNullOrEmpty()) return ""
  return when {
    // Matching ignores case, so "user@host's password: " matches, and the replacement also ignores
    // case, putting the translation of "Password" where "password" was.
    prompt.contains("Password", true) -> {
      prompt.replace("Password", i18n.tr("Password"), ignoreCase = true)
    }
    prompt.contains("Enter passphrase for", true) -> {
      // The first argument is the context text for translators; only the prefix is replaced, so
      // "Enter passphrase for /home/user/.ssh/id_rsa" keeps its key path after the translated
      // prefix.
      prompt.replace("Enter passphrase for", i18n.trc("Prompt prefix that appears before SSH key filename, followed by key path. Complete message example: 'Enter passphrase for /home/user/.ssh/id_rsa'",
                                                      "Enter passphrase for"), ignoreCase = true)
    }
    // Tested after the passphrase prompt, but the two prefixes differ, so a bad-passphrase message
    // only reaches this case.
    prompt.contains("Bad passphrase, try again for", true) -> {
      prompt.replace("Bad passphrase, try again for",
                     i18n.trc("Error message prefix that appears when user enters wrong SSH key passphrase, followed by key path. Complete message example: 'Bad passphrase, try again for /home/user/.ssh/id_rsa'",
                                                      "Bad passphrase, try again for"),
                     ignoreCase = true)
    }
    else -> prompt
  }
}
