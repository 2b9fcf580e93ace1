/*
 * Renders the configuration block of an installed tool's settings screen as a collapsible section:
 * optional logging settings, a settings-path directory picker, an ide.properties directory field,
 * a heap-size text field and a reset button guarded by a confirmation dialog. Values come in from
 * the ConfigurationSection view state and InstalledToolMetaViewModel, and user edits go back out
 * through dataConsumer, textUpdateRequest and the reset callback. Local edits are kept in
 * remembered state and forwarded by snapshotFlow collectors that use drop(1) to skip the value
 * present when they start. The dialog's open flag lives only inside the reset button's composable.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.views.settings.LocalBoldSectionHeader
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop


/**
 * Passed as pathTruncateSymbols to both DirectorySelectionField calls, so the two path fields use
 * the same limit.
 */
private val PATH_TRUNCATE_CHARACTERS = 75

@Composable
fun ConfigurationSection(config: InstalledToolSettingsViewState.ConfigurationSection, model: InstalledToolMetaViewModel) {
    ConfigurationSectionContent(config, model)
}

@Composable
private fun ConfigurationSectionContent(config: InstalledToolSettingsViewState.ConfigurationSection, model: InstalledToolMetaViewModel) {
    val i18n = LocalI18n.current
    val dataLocationField = config.dataLocationField
    val ideDirectoryField = config.ideDirectoryField
    val xmxHeapField = config.xmxHeapField

    CollapsibleSection(
      title = {
          Text(
            i18n.tr("Configuration"),
            fontWeight = if (LocalBoldSectionHeader.current) FontWeight.Bold else FontWeight.Normal
          )
      },
      content = {
    Column(
      modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Logging controls appear only when the model supplies loggingSettings; with null the
        // block is skipped.
        model.loggingSettings?.let { loggingSettings ->
            LoggingSettings(model, loggingSettings)
        }
        dataLocationField?.let {
            Field(
              title = { Text("Path to settings") },
              verticalAlignment = Alignment.CenterVertically,
              content = {
                DirectorySelectionField(
                  model = dataLocationField,
                  i18n = LocalI18n.current,
                  pathTruncateSymbols = PATH_TRUNCATE_CHARACTERS,
                  warning = dataLocationField.warning,
                  modifier = Modifier.fillMaxWidth(),
                  dontBlockOpeningTheDirectoryChooser = model.inputsIgnoreDialogOpenLimit
                )
              },
            )
        }
        ideDirectoryField?.let {
            // remember has no keys, so the path is read once on first composition; later changes
            // to ideDirectoryField.path do not overwrite what the user typed unless this branch
            // leaves composition and comes back.
            val ideDirectory = @Suppress("DEPRECATION") remember { mutableStateOf(ideDirectoryField.path) }
            // Keyed on ideDirectoryField, so a new field object restarts the collector and later
            // edits go to its dataConsumer rather than the old one.
            LaunchedEffect(ideDirectoryField) {
                // snapshotFlow emits the current path first; drop(1) keeps that starting value
                // from being echoed back, so only edits are forwarded, and collectLatest drops an
                // unfinished handler when a newer value arrives.
                snapshotFlow { ideDirectory.value }.drop(1).collectLatest { value ->
                    ideDirectoryField.dataConsumer(value)
                }
            }
            // The field model is rebuilt on each recomposition around the same ideDirectory state
            // object, which is the state the collector above watches.
            Field(
              title = { Text("Settings path (ide.properties)") },
              content = {
                DirectorySelectionField(
                  model = DirectoryFieldViewModel(
                    i18n = LocalI18n.current,
                    path = ideDirectory,
                    enabled = mutableStateOf(true),
                    textMode = true,
                  ),
                  i18n = LocalI18n.current,
                  pathTruncateSymbols = PATH_TRUNCATE_CHARACTERS,
                  warning = ideDirectoryField.hint,
                  modifier = Modifier.fillMaxWidth(0.77F),
                  dontBlockOpeningTheDirectoryChooser = model.inputsIgnoreDialogOpenLimit
                )
              },
            )
        }
        // bottomOverflown is set only for a non-empty validation error, matching the footnote that
        // is shown in that case.
        Field(
          title = { TextWithHint("Heap size") },
          bottomOverflown = !xmxHeapField.validationError.isNullOrEmpty(),
          verticalAlignment = Alignment.CenterVertically,
          content = {
              val currentText = if (xmxHeapField.refersToDefault) {
                  // In default mode the input starts empty instead of showing the bound value.
                  @Suppress("DEPRECATION") remember { mutableStateOf(TextFieldValue("")) }
              } else {
                  // Otherwise the bound value must be a State, because the code reads it through
                  // .value and keys effects on it; any other type throws IllegalStateException at
                  // composition.
                  xmxHeapField.valueConsumer().also {
                      @Suppress("DEPRECATION")
                      if (it !is State<*>) error("You must implement the support for rebinding to read states")
                  }
              }
              @Suppress("DEPRECATION")
              val copyInputValueState = remember(xmxHeapField, xmxHeapField.refersToDefault) { mutableStateOf(currentText.value) }
              LaunchedEffect(currentText, copyInputValueState, xmxHeapField.requestFocus) {
                  // Both keyed states are rebuilt when the field or refersToDefault changes. The
                  // collector skips the starting value, waits for 500 ms without edits, and sends
                  // the text only if it differs from the bound text. In default mode, typing "2",
                  // "20", "204", "2048M" quickly yields one request with "2048M"; if the bound
                  // value already matches, nothing is sent.
                  snapshotFlow { copyInputValueState.value }.drop(1).debounce(500L).collectLatest { text ->
                      if (text.text != currentText.value.text) {
                          xmxHeapField.textUpdateRequest(text)
                      }
                  }
              }

              Box(
                modifier = Modifier.fillMaxWidth(), propagateMinConstraints = false
              ) {
                  TextField(
                    value = copyInputValueState.value,
                    onValueChange = {
                      copyInputValueState.value = it
                      if(!xmxHeapField.refersToDefault) {
                        // Outside default mode each keystroke is forwarded at once; the debounced
                        // collector then finds the texts equal and sends no duplicate.
                        xmxHeapField.textUpdateRequest(it)
                      }
                    },
                    modifier = Modifier.requestFocus(xmxHeapField.requestFocus).fillMaxWidth(0.47f),
                    trailingIcon = {
                        if (currentText.value.text.isNullOrEmpty()) {
                            // The hint sits in the trailing slot only while the bound text is
                            // empty; outside default mode it also becomes the placeholder.
                            if (xmxHeapField.hint != null) {
                                Text(xmxHeapField.hint!!, color = localColorPalette.current.hintColor, style = localTypography.current.h5)
                            }
                        }
                    },
                    footnote = xmxHeapField.validationError?.let {
                        {
                            // The footnote lambda is built only for a non-null validation error;
                            // null leaves the field without a footnote.
                            Text(it)
                        }
                    },
                    singleLine = true,
                    placeholder = if (!xmxHeapField.refersToDefault) xmxHeapField.hint?.let { { Text(it) } }
                    else null,
                    enabled = xmxHeapField.enabled
                  )
              }
          },
        )
        // The reset button is shown only when the model provides a reset callback.
        model.resetAllSettingsField?.let { resetAllSettings ->
            ResetAllSettingsField(
              toolName = model.toolName, onConfirm = resetAllSettings
            )
        }
    }
      }
    )
}

/**
 * Heap-size title followed by a CommentMark whose content lists the accepted input format, such as
 * integer values with K, M or G units.
 */
@Composable
private fun TextWithHint(title: String) {
    Row(
      modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(title, color = localColorPalette.current.textPrimary1)
        CommentMark {
            Column(
              modifier = Modifier.padding(10.dp)
            ) {
                Text("Memory profile:", color = localColorPalette.current.textPrimary1)
                Text("• Press Tab to auto-complete", color = localColorPalette.current.textPrimary1)
                Text("• Use the same units we provide", color = localColorPalette.current.textPrimary1)
                Text("• Use K for kilobytes, M for megabytes, G for gigabytes", color = localColorPalette.current.textPrimary1)
                Text("• Use integer values only (e.g. 256M, but not 1.5G)", color = localColorPalette.current.textPrimary1)
            }
        }
    }
}

/**
 * Keeps the dialog's open flag locally: the button sets it to true, confirming runs onConfirm and
 * then closes the dialog, and cancelling only closes it.
 */
@Composable
private fun ResetAllSettingsField(toolName: String, onConfirm: () -> Unit) {
    val i18n = LocalI18n.current
    var resetAllSettingsDialogState by remember { mutableStateOf(false) }

    if (resetAllSettingsDialogState) {
        ResetAllSettingsDialog(
          toolName = toolName,
          onConfirm = {
              onConfirm.invoke()
              resetAllSettingsDialogState = false
          },
          onCancel = { resetAllSettingsDialogState = false },
        )
    }

    Field(
      content = {
          Row(
            modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End
          ) {
              SecondaryButton(
                text = i18n.tr("Reset all settings..."),
                onClick = { resetAllSettingsDialogState = true },
              )
          }
      },
    )
}

/**
 * Confirmation dialog with a destructive-styled confirm button. The message is translated with
 * pgettext under the "ToolSettings" context first, and only then is {ToolName} replaced, so every
 * translation must keep that placeholder. For example, a tool name "editor" is shown as "Editor".
 */
@Composable
fun ResetAllSettingsDialog(toolName: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    val i18n = LocalI18n.current
    Dialog(
      onConfirm = { onConfirm() },
      onCancel = { onCancel() },
      isConfirmDestructiveAction = true,
      confirmButtonText = i18n.tr("Reset"),
      cancelButtonText = i18n.tr("Cancel"),
      body = {
          Text(
            text = i18n.pgettext(
              context = "ToolSettings",
              message = "This will reset {ToolName}’s settings, but not its configuration files. The time it takes to reset settings depends on the amount of data associated with a tool. Background indexing, if any, can also affect reset performance."
            ).replace(
              "{ToolName}", toolName.replaceFirstChar {
                  // Only a lowercase first character is titlecased with Locale.ROOT, so results do
                  // not vary with the user's locale; other first characters are kept, and an empty
                  // name stays empty.
                  if (it.isLowerCase()) it.titlecase(
                    Locale.ROOT
                  )
                  else it.toString()
              }
            )
          )
      },
    )
}
