/*
 * Shows a test panel for launching a tool in a terminal: the terminal settings (once the model has
 * produced them), inputs for tool path, arguments and working directory, a launch button, and the
 * outcome. A click builds a TerminalLaunchRequest from the text fields and runs
 * terminalLauncher.launch on the composition's coroutine scope with the target chosen in settings.
 * The returned result is kept in state and rendered below the button. While a launch runs,
 * launchInProgress disables every input and the button. Failed results become text through
 * displayMessage.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.TerminalLaunchFailureReason
import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.interop.TerminalLauncher
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.views.settings.components.TerminalSettingsContent
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.layout.SpacedColumn
import java.nio.file.InvalidPathException
import java.nio.file.Path

@Composable
fun TerminalKitchenSink(
    terminalLauncher: TerminalLauncher,
    terminalSettingsModel: SettingsViewModel.Terminal,
    modifier: Modifier = Modifier
) {
    val i18n = LocalI18n.current
    val terminalSettings = terminalSettingsModel.state.collectAsState().value
    // Until the settings state is non-null, launches use the Automatic target and the settings
    // panel at the branch below is not shown.
    val target = terminalSettings?.target ?: TerminalLaunchTarget.Automatic
    var executable by remember { mutableStateOf(TextFieldValue("")) }
    var arguments by remember { mutableStateOf(TextFieldValue("")) }
    // Prefilled with the JVM's current directory; orEmpty turns a missing property into an empty
    // field instead of a null.
    var workingDirectory by remember { mutableStateOf(TextFieldValue(System.getProperty("user.dir").orEmpty())) }
    var launchResult by remember { mutableStateOf<TerminalLaunchResult?>(null) }
    var inputError by remember { mutableStateOf<String?>(null) }
    var launchInProgress by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    SpacedColumn(spacing = 1.unit, modifier = modifier.fillMaxWidth()) {
        if (terminalSettings != null) {
            TerminalSettingsContent(
                state = terminalSettings,
                onTargetChange = terminalSettingsModel::onTargetChange,
                onReset = terminalSettingsModel::refresh
            )
        }

        Input(
            value = executable,
            onValueChange = { executable = it },
            label = "Tool path",
            placeholder = "Enter an absolute path",
            enabled = !launchInProgress
        )
        Input(
            value = arguments,
            onValueChange = { arguments = it },
            label = "Arguments",
            placeholder = "Separate the arguments with spaces",
            enabled = !launchInProgress
        )
        Input(
            value = workingDirectory,
            onValueChange = { workingDirectory = it },
            label = "Working directory",
            placeholder = "Enter an absolute directory path",
            enabled = !launchInProgress
        )

        Button(
            text = if (launchInProgress) "Launching…" else "Launch in terminal",
            enabled = !launchInProgress,
            onClick = {
                inputError = null
                launchResult = null

                val request = try {
                    // Path.of throws InvalidPathException for strings the file system cannot
                    // parse. The catch then ends the click before launchInProgress is set, so the
                    // inputs stay editable.
                    TerminalLaunchRequest(
                        executable = Path.of(executable.text),
                        arguments = arguments.text.split(' ').filter(String::isNotEmpty),
                        workingDirectory = Path.of(workingDirectory.text)
                    )
                } catch (_: InvalidPathException) {
                    inputError = "The path is invalid."
                    return@Button
                }

                launchInProgress = true
                coroutineScope.launch {
                    try {
                        // The target is the one read during the composition that produced this
                        // click handler.
                        launchResult = terminalLauncher.launch(request, target)
                    } finally {
                        // Runs whether launch returns, throws or is cancelled, so the panel is
                        // never left disabled.
                        launchInProgress = false
                    }
                }
            }
        )

        if (inputError != null) Text(inputError.orEmpty())

        when (val result = launchResult) {
            // No result yet, or one cleared by a new click, shows nothing.
            null -> Unit
            is TerminalLaunchResult.HandedOff ->
                Text(i18n.tr("Handed off to {{terminalId}}.", "terminalId" to result.terminalId))

            is TerminalLaunchResult.Failed -> Text(result.displayMessage(i18n))
        }
    }
}

private fun TerminalLaunchResult.Failed.displayMessage(i18n: I18n): String {
    // The when is exhaustive over the enum, so adding a failure reason requires a new branch here.
    val message = when (reason) {
        TerminalLaunchFailureReason.EXECUTABLE_MISSING -> i18n.tr("The tool does not exist.")
        TerminalLaunchFailureReason.EXECUTABLE_INVALID -> i18n.tr("The tool path is invalid.")
        TerminalLaunchFailureReason.WORKING_DIRECTORY_INVALID -> i18n.tr("The working directory is invalid.")
        TerminalLaunchFailureReason.ARGUMENT_INVALID -> i18n.tr("An argument is not supported.")
        TerminalLaunchFailureReason.TERMINAL_UNAVAILABLE -> i18n.tr("No supported terminal is available.")
        TerminalLaunchFailureReason.SELECTED_TERMINAL_UNAVAILABLE -> i18n.tr("The selected terminal is not available.")
        TerminalLaunchFailureReason.LAUNCH_REJECTED -> i18n.tr("The terminal did not start.")
    }

    // A missing or blank cause message leaves just the translated text. Otherwise the message is
    // appended after a space, for example "The tool does not exist." followed by the exception's
    // own text.
    val exceptionMessage = cause?.message?.takeIf(String::isNotBlank) ?: return message
    return "$message $exceptionMessage"
}
