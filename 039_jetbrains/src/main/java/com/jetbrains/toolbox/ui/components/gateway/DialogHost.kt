/*
 * Renders the dialog that the dialog manager is currently requesting, picking a composable by the
 * runtime type of the view model and wiring its buttons back to that view model's answer
 * callbacks. DialogHost collects the manager's dialogRequests flow as Compose state, so the screen
 * recomposes whenever a new request replaces the old one. Most branches read fixed view model
 * fields. The authentication branch also collects the view model's own flows for the input
 * request, prompt body and error, so that dialog updates while it stays open. localizeSshPrompt
 * translates known English SSH prompt prefixes before the authentication dialog shows them.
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
import com.jetbrains.toolbox.ui.LocalDialogManager
import com.jetbrains.toolbox.ui.LocalI18n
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

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.tinylog.kotlin.Logger

/**
 * showLogsFiles is used only by the SSH key failure dialog, as the action for its logs link; every
 * other branch ignores it.
 */
@Composable
fun DialogHost(showLogsFiles: () -> Unit) {
  val i18n = LocalI18n.current
  // The initial value is null, so nothing is drawn until the manager emits its first request.
  val dialogRequests by LocalDialogManager.current.dialogRequests.collectAsState(null)
  // This call sits in the composable body, so it logs on every recomposition of DialogHost, not
  // only when a new dialog arrives.
  Logger.info("Received dialog: ${dialogRequests?.javaClass?.name ?: "null"}")
  // A null request renders nothing. `when` takes the first matching `is` branch, so if one listed
  // type were a subtype of a later one, reordering the branches would change which dialog appears.
  dialogRequests?.let { dialogViewModel ->
    when (dialogViewModel) {
      is AuthenticationDialogViewModel -> {
        // Collecting each flow here ties the dialog to the view model's current prompt, body and
        // error, so a new input request recomposes it in place.
        val currentInputRequest = dialogViewModel.inputRequests.collectAsState()
        Logger.info("Current input request: ${currentInputRequest.value?.javaClass?.name ?: "null"}")
        val body = dialogViewModel.body.collectAsState()
        val error = dialogViewModel.error.collectAsState()
        // The body goes through localizeSshPrompt first, so a null body becomes an empty string
        // and known SSH prefixes are translated.
        AuthenticationDialog(
          header = i18n.tr("Authenticating to {{environment}}", "environment" to dialogViewModel.environmentId),
          content = localizeSshPrompt(body.value, i18n),
          okText = i18n.tr("Send"),
          otherText = i18n.tr("Skip"),
          cancelText = i18n.tr("Cancel"),
          error = error.value,
          currentInputRequest = currentInputRequest.value
        )
      }

      is SshAddFailureDialogViewModel -> {
        // remember keyed on the view model reuses one lambda while the same dialog stays shown and
        // builds a new one when a different view model arrives, so onClose never answers a stale
        // request.
        ErrorDialog(
          onClose = remember(dialogViewModel) { { dialogViewModel.answer() } },
        ) {
          VerticalZebra(spacing = 0.75.unit) {
            Text(i18n.tr("Failed to add following SSH key to ssh-agent"), fontWeight = FontWeight.Bold)
            CodeBlock(dialogViewModel.keyPath)
            Link(i18n.tr("Check logs for more information about error"), onClick = showLogsFiles)
            Bulletpoints(
              i18n.tr("Check if you use proper ssh-agent for the connection"),
              i18n.tr("3rd party ssh-agents like 1Password might require manual key addition using proper application")
            )
            Text(i18n.tr("Reason:"))
            // Every "@" is removed before display, for example "key@host denied" becomes "keyhost
            // denied".
            CodeBlock(dialogViewModel.reason.replace("@", ""))
          }
        }
      }

      is SshAgentAdditionConfirmationViewModel -> {

        ConfirmationDialog(
          onAnswer = remember(dialogViewModel) { { dialogViewModel.answer(it) } },
        ) {
          SecondaryText(i18n.tr("Do you want to add following key to the ssh-agent?"))
          Spacer(Modifier.height(0.75.unit))
          Text(dialogViewModel.keyPath, fontStyle = FontStyle.Italic)
          Spacer(Modifier.height(0.75.unit))
          SecondaryText(i18n.tr("Adding the key will reduce the amount of passphrase prompts"))
        }
      }

      is SshFingerprintConfirmationViewModel -> {
        ConfirmationDialog(
          onAnswer = remember(dialogViewModel) { { dialogViewModel.answer(it) } },
        ) {
          // The raw prompt is shown unless both host and fingerprint are present, and the `!!`
          // calls below depend on this check.
          if (dialogViewModel.fingerprint == null || dialogViewModel.host == null) {
            Text(dialogViewModel.prompt)
          } else {
            VerticalZebra(spacing = 0.75.unit) {
              Text(i18n.tr("The authenticity of host"))
              CodeBlock(dialogViewModel.host!!)
              Text(i18n.tr("can't be established. The fingerprint is:"))
              CodeBlock(dialogViewModel.fingerprint!!)
              Text(i18n.tr("Are you sure you want to continue connecting?"))
            }
          }
        }
      }

      is ToolInstallationMayFailDialogViewModel -> {
        ConfirmationDialog(
          onAnswer = remember(dialogViewModel) { { dialogViewModel.answer(it) } },
        ) {
          Text(i18n.tr("Tool installation may fail. Do you want to proceed?"), fontWeight = FontWeight.Bold)
          Spacer(Modifier.height(1.5.unit))
          Text(dialogViewModel.reason)
        }
      }

      is SshEnvironmentAdditionDialogViewModel -> {

        // These button labels are literal strings passed as they are, while the body text goes
        // through i18n.tr.
        ConfirmationDialog(
          okText = "Connect",
          cancelText = "Cancel",
          onAnswer = remember(dialogViewModel) { { dialogViewModel.answer(it) } },
        ) {
          Text(i18n.tr("Confirm the SSH connection"), fontWeight = FontWeight.Bold)
          Spacer(Modifier.height(1.5.unit))
          VerticalZebra(spacing = 0.75.unit) {
            // The host line is built by concatenation. User and port lines appear only when
            // non-null, and the port is turned into text to fill its placeholder.
            SecondaryText("Host: " + dialogViewModel.host)
            dialogViewModel.user?.let { SecondaryText(i18n.tr("User: {{user}}", "user" to it)) }
            dialogViewModel.port?.let { SecondaryText(i18n.tr("Port: {{port}}", "port" to it.toString())) }
          }
        }
      }

      is ConcurrentAgentConnectionDialogViewModel -> {

        ConfirmationDialog(
          okText = "Continue",
          cancelText = "Cancel",
          onAnswer = remember(dialogViewModel) { { dialogViewModel.answer(it) } },
        ) {
          // The address fills the {{address}} placeholder after translation, so translators keep
          // the placeholder name.
          Text(
            i18n.tr(
              "You are already connected to {{address}} from another computer.",
              "address" to dialogViewModel.address
            )
          )
          Spacer(Modifier.height(1.5.unit))
          VerticalZebra(spacing = 0.75.unit) {
            Text(i18n.tr("Do you want to drop existing connection and continue connecting?"))
            Text(i18n.tr("Unsaved work on the other machine may be lost."))
          }
        }
      }

      is AgentQuitWithConcurrentConnectionDialogViewModel -> {

        ConfirmationDialog(
          okText = "Continue",
          cancelText = "Cancel",
          onAnswer = remember(dialogViewModel) { { dialogViewModel.answer(it) } },
        ) {
          // The same confirmation layout as the previous branch, but the first message says the
          // existing agent process has to quit.
          Text(i18n.tr("You are already connected to this environment from another computer. To connect to {{address}}, the existing agent process must quit, which will terminate your other connection.", "address" to dialogViewModel.address))
          Spacer(Modifier.height(1.5.unit))
          VerticalZebra(spacing = 0.75.unit) {
            Text(i18n.tr("Do you want to drop existing connection and continue connecting?"))
            Text(i18n.tr("Unsaved work on the other machine may be lost."))
          }
        }
      }

      is NewParameterDialogViewModel -> {
        // The whole view model is handed over, so that dialog reads its fields and sends its
        // answer itself.
        NewParameterDialog(dialogViewModel)
      }

      is ConfirmationDialogViewModel -> {
        // Labels and title are localized from the view model's own text values. Its answer
        // callback is passed straight through instead of being wrapped in remember.
        ConfirmationDialog(
          okText = dialogViewModel.okButtonText.localize(i18n),
          cancelText = dialogViewModel.cancelButtonText.localize(i18n),
          onAnswer = dialogViewModel.answer,
          title = {
            Text(dialogViewModel.title.localize(i18n))
          }
        ) {
          // The copy action is a remembered no-op, so DescriptionList gets the same instance on
          // every recomposition.
          DescriptionList(dialogViewModel.content, copyAction = remember { { } })
        }
      }

      is AlertDialogViewModel -> {
        // Arguments are positional, so their order must match AlertDialog's parameter order.
        AlertDialog(
          dialogViewModel.alertLevel,
          dialogViewModel.providerName,
          dialogViewModel.title,
          dialogViewModel.content,
          dialogViewModel.okButtonText,
          dialogViewModel.answer
        )
      }

      is InputDialogViewModel -> {
        // Cancelling answers null and confirming forwards the entered value, so the view model
        // treats null as a cancelled input.
        InputDialog(
          providerName = dialogViewModel.providerName,
          initialValue = dialogViewModel.initialValue,
          inputType = dialogViewModel.inputType,
          title = dialogViewModel.title,
          content = dialogViewModel.content,
          okButtonText = dialogViewModel.okButtonText,
          cancelButtonText = dialogViewModel.cancelButtonText,
          onCancel = remember(dialogViewModel) { { dialogViewModel.answer(null) } },
          onAnswer = remember(dialogViewModel) { { dialogViewModel.answer(it) } },
        )
      }

      is GatewayErrorDialogViewModel -> {
        val i18n = LocalI18n.current
        ErrorDialog(
          onClose = remember(dialogViewModel) { { dialogViewModel.answer() } },
          buttonText = dialogViewModel.okButtonText
        ) {
          // The provider name serves as the title, and the throwable itself fills the body.
          ThrowableDialogContent(
            title = dialogViewModel.providerName,
            throwable = dialogViewModel.error
          )
        }
      }
    }
  }
}

/**
 * Returns "" for a null or empty prompt. Otherwise only the first matching case is applied, and
 * the prompt is returned unchanged when none matches.
 */
private fun localizeSshPrompt(prompt: String?, i18n: I18n): String {
  if (prompt.isNullOrEmpty()) {
    return ""
  }

  return when {
    // The check is case-insensitive and replaces every occurrence with the same translated text.
    // For example, "Password for bob: " becomes tr("Password") + " for bob: ", and a lowercase
    // "password" is replaced by the translated text too.
    prompt.contains("Password", ignoreCase = true) ->
      prompt.replace("Password", i18n.tr("Password"), ignoreCase = true)

    // trc gives translators context. Only the prefix is swapped, so in "Enter passphrase for
    // /home/u/.ssh/id_rsa" the key path after it is kept unchanged.
    prompt.contains("Enter passphrase for", ignoreCase = true) ->
      prompt.replace(
        "Enter passphrase for",
        i18n.trc(
          "Prompt prefix that appears before SSH key filename, followed by key path. Complete message example: 'Enter passphrase for /home/user/.ssh/id_rsa'",
          "Enter passphrase for"
        ),
        ignoreCase = true
      )

    // This case is reached only when the prompt contains neither "Password" nor "Enter passphrase
    // for", because the earlier cases win.
    prompt.contains("Bad passphrase, try again for", ignoreCase = true) ->
      prompt.replace(
        "Bad passphrase, try again for",
        i18n.trc(
          "Error message prefix that appears when user enters wrong SSH key passphrase, followed by key path. Complete message example: 'Bad passphrase, try again for /home/user/.ssh/id_rsa'",
          "Bad passphrase, try again for"
        ),
        ignoreCase = true
      )

    else -> prompt
  }
}
