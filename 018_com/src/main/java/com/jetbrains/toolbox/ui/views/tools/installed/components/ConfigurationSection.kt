/*
 * Builds the Compose controls for an installed tool's configuration settings. These are a
 * collapsible section that logs a statistic when expanded, a display-name input, a heap-size
 * input, path pickers for the data and IDE directories, a link for editing JVM options, and a
 * reset button guarded by a confirmation dialog. Values come in as parameters and edits go back
 * out through callbacks. The heap field also derives its validity hints from the text being typed
 * and reports only accepted values, as megabyte strings.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

@Composable
fun ConfigurationSection(config: InstalledToolSettingsViewState.ConfigurationSection, model: InstalledToolMetaViewModel) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  val localScope = rememberCoroutineScope()
  // The same localized title is used for the summary and the name. The expand callback is
  // remembered per statistics manager and logs which generator opened the configuration section.
  CollapsibleSection(summary = { Text(i18n.tr("Configuration")) }, name = i18n.tr("Configuration"),
    onExpand = remember(statisticsManager) {
      { generator: FusEnums.UIGenerator ->
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
          this.action = FusEnums.UIAction.EXPAND_SECTION
          this.generator = generator
          this.section = FusEnums.SelfSettingsSection.CONFIGURATION
        }
      }
    }) {
    ConfigurationSectionContent(model, config, localScope, i18n)
  }
}

@Composable
fun DisplayNameField(value: TextFieldValue, onInput: (TextFieldValue) -> Unit) {
  val i18n = LocalI18n.current
  // The top padding is zero while the other three sides keep the default field paddings. Those
  // defaults are computed for left-to-right layout whatever the actual direction is.
  Field(paddings = PaddingValues(DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr), 0.unit,
    DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr), DefaultFieldPaddings.calculateBottomPadding())) {
    Input(value = value, onInput = onInput, label = i18n.tr("Display name"))
  }
}

/**
 * Empty, non-numeric or overflowing text yields 0 instead of throwing, so a malformed heap value
 * reads as 0 MB.
 */
private fun String.toLongOrZero() = toLongOrNull() ?: 0L

// Converts a JVM heap size value (plain bytes or with a k/m/g suffix) to megabytes.
fun normalizeXmx(xmx: String): Long {
  // Worked values: "2g" gives 2048, "750M" gives 750, "1073741824" (no suffix, so bytes) gives
  // 1024. Integer division truncates, so "1500k" gives 1 and "512k" gives 0. An empty string has
  // no last char, falls to the else branch and gives 0.
  return when (xmx.lastOrNull()) {
    'k', 'K' -> xmx.dropLast(1).toLongOrZero() / 1024
    'm', 'M' -> xmx.dropLast(1).toLongOrZero()
    'g', 'G' -> xmx.dropLast(1).toLongOrZero() * 1024
    else -> xmx.toLongOrZero() / 1024 / 1024
  }
}

@Composable
fun XmxField(
  xmx: String?,
  defaultXmx: String,
  onChange: (String) -> Unit,
) {
  val i18n = LocalI18n.current
  // A null xmx means no custom value, so text is empty and the input shows the default as its
  // placeholder.
  val xmxInt = xmx?.let { normalizeXmx(it) }
  val defaultXmxInt = remember(defaultXmx) { normalizeXmx(defaultXmx) }
  val text = xmxInt?.toString().orEmpty()
  // This is kept across recompositions and seeded anew from the current xmx whenever its text
  // changes, with the cursor at the end.
  val inputValue = remember(text) { mutableStateOf(TextFieldValue(text, selection = TextRange(text.length))) }
  // This is the text currently in the field, which may differ from xmx while the user is typing.
  val input = derivedStateOf(structuralEqualityPolicy(), remember(inputValue) { { inputValue.value.text } })
  // Empty text counts as valid, because it means falling back to the placeholder default.
  val isInvalidXmxState = derivedStateOf(structuralEqualityPolicy(), remember(input) { { input.value.isNotEmpty() && input.value.toLongOrNull() == null } })
  // The value is out of range when it parses but is below the default in MB. With a default of
  // "750m", typing 512 is out of range and 1024 is fine. Non-numeric text is never out of range
  // here.
  val isOutOfRangeXmxState = derivedStateOf(structuralEqualityPolicy(), remember(input, defaultXmxInt) { { input.value.toLongOrNull()?.let { it < defaultXmxInt } ?: false } })
  // Invalid and out of range cannot both be true, so exactly one of these three states holds at
  // any time.
  val isValidXmxState = derivedStateOf(structuralEqualityPolicy(), remember(isInvalidXmxState, isOutOfRangeXmxState) { { !isInvalidXmxState.value && !isOutOfRangeXmxState.value } })
  // The three hints are stacked in one Box, and only the one matching the single true state fades
  // in.
  Field(hint = {
    Box(contentAlignment = Alignment.TopStart) {
      FastFadeInOut(isValidXmxState.value) {
        XmxFieldValidHint(i18n, defaultXmxInt)
      }
      FastFadeInOut(isInvalidXmxState.value) {
        XmxFieldInvalidHint(i18n)
      }
      FastFadeInOut(isOutOfRangeXmxState.value) {
        XmxFieldOutOfRangeHint(i18n, defaultXmxInt)
      }
    }
  }) {
    // This copy is remembered without a key, so it survives changes of text and keeps the user's
    // own cursor and selection.
    val (copyInputValue, onChangeCopyInput) = remember { mutableStateOf(TextFieldValue(text, selection = TextRange(text.length))) }
    // When the parent echoes back what the user typed (for example typing 2048, sending "2048m",
    // and receiving text "2048"), the copy is shown and the cursor stays put. Otherwise the
    // freshly seeded value with the cursor at the end is used.
    val value = if (text == copyInputValue.text) copyInputValue else inputValue.value
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Label(i18n.tr("Maximum heap size"), Modifier.alignByBaseline())
      Spacer(Modifier.width(1.unit))
      Input(
        isError = !isValidXmxState.value,
        placeholder = defaultXmxInt.toString(),
        value = value,
        onInput = remember(inputValue, isValidXmxState, xmxInt, onChange) {
          { tfv: TextFieldValue ->
            inputValue.value = tfv
            onChangeCopyInput(tfv)
            // The validity state reads inputValue, so after the assignment above it reflects tfv.
            // Clearing the field, typing "abc", typing below the default, or retyping the current
            // value sends nothing. An accepted number is sent with an "m" suffix.
            if (isValidXmxState.value && tfv.text.isNotEmpty() && tfv.text.toLongOrNull() != xmxInt) {
              onChange("${tfv.text}m")
            }
          }
        },
        modifier = Modifier.alignByBaseline().width(7.unit).testTag("heapSize")
      )
      Spacer(Modifier.width(1.unit))
      Text(i18n.tr("MB"), Modifier.alignByBaseline())
    }
  }
}

@Composable
fun DataLocationInput(
  dataLocation: String,
  onChange: (String) -> Unit,
  enabled: Boolean = true,
  validate: ((String) -> String?)? = null,
) {
  val i18n = LocalI18n.current
  // The select callback forwards the chosen path to onChange and returns it unchanged to
  // PathInput.
  PathInput(path = dataLocation, name = i18n.tr("System, config and logs directory"),
    select = remember(onChange) { { path: String -> onChange(path); path } },
    placeholder = i18n.tr("Select…"),
    validate = validate, enabled = enabled)
}

@Composable
private fun IDEDirectoryInput(
  path: String,
  name: LocalizableString,
  onChange: (String) -> Unit,
  enabled: Boolean = true,
  validate: ((String) -> String?)? = null,
) {
  val i18n = LocalI18n.current
  // This works like DataLocationInput but takes a LocalizableString label that is localized here.
  PathInput(path = path, name = name.localize(i18n),
    select = remember(onChange) { { selected: String -> onChange(selected); selected } },
    placeholder = i18n.tr("Select…"),
    validate = validate, enabled = enabled)
}

@Composable
fun IDEDirectoriesInput(
  ideDirectories: IDEDirectories,
  onChange: (IDEDirectories) -> Unit,
  enabled: Boolean = true,
  validate: ((String) -> String?)? = null,
) {
  // Each input edits one of the four directories, and a null path is shown as empty. The callbacks
  // copy the whole IDEDirectories and replace just one field. They are keyed on ideDirectories
  // too, so the copy carries the latest values of the other three fields.
  IDEDirectoryInput(
    path = ideDirectories.config?.value.orEmpty(),
    name = trl("Config directory"),
    onChange = remember(onChange, ideDirectories) { { onChange(ideDirectories.copy(config = PathWithVariables(it))) } },
    validate = validate, enabled = enabled
  )
  IDEDirectoryInput(
    path = ideDirectories.system?.value.orEmpty(),
    name = trl("System directory"),
    onChange = remember(onChange, ideDirectories) { { onChange(ideDirectories.copy(system = PathWithVariables(it))) } },
    validate = validate, enabled = enabled
  )
  IDEDirectoryInput(
    path = ideDirectories.plugins?.value.orEmpty(),
    name = trl("Plugins directory"),
    onChange = remember(onChange, ideDirectories) { { onChange(ideDirectories.copy(plugins = PathWithVariables(it))) } },
    validate = validate, enabled = enabled
  )
  IDEDirectoryInput(
    path = ideDirectories.logs?.value.orEmpty(),
    name = trl("Logs directory"),
    onChange = remember(onChange, ideDirectories) { { onChange(ideDirectories.copy(logs = PathWithVariables(it))) } },
    validate = validate, enabled = enabled
  )
}

@Composable
fun EditJvmOptionsField(onClick: () -> Unit) {
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current
  Field { Link(
      text = i18n.tr("Edit JVM options…"), onClick = remember(statisticsManager, onClick) {
        {
          // The open event is logged with a mouse generator before the caller's handler runs.
          statisticsManager.logger.log(Fus.Counters.UI.VMOptions, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
          onClick()
        }
      },
      modifier = Modifier.testTag("editJvmOptionsButton")
    )
  }
}

@Composable
fun ResetAllSettingsField(toolName: String, onConfirm: () -> Unit) {
  val i18n = LocalI18n.current
  // This local flag controls whether the confirmation dialog is shown, and it starts hidden.
  var resetAllSettingsDialogState by remember { mutableStateOf(false) }
  if (resetAllSettingsDialogState) {
    ResetAllSettingsDialog(toolName,
      onConfirm = remember(onConfirm) {
        {
          // The reset callback runs first, then the dialog closes.
          onConfirm()
          resetAllSettingsDialogState = false
        }
      },
      onCancel = remember {
        {
          resetAllSettingsDialogState = false
        }
      })
  }

  Field {
    // The button only opens the dialog, and nothing is reset until the user confirms.
    Button(text = i18n.tr("Reset all settings…"), onClick = remember {{
      resetAllSettingsDialogState = true
    }}, danger = true)
  }
}

@Composable
fun ResetAllSettingsDialog(toolName: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
  val i18n = LocalI18n.current
  // The EventGenerator the Dialog passes is ignored by both callbacks.
  Dialog(onConfirm = remember(onConfirm) {{ _: EventGenerator ->
    onConfirm()
  }}, onCancel = remember(onCancel) {{ _: EventGenerator ->
    onCancel()
  }}, onConfirmButtonText = i18n.tr("Reset"), onCancelButtonText = i18n.tr("Cancel"), danger = true, body = {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // The message fills the placeholders with the given tool name and a fixed service name.
      Text(i18n.tr("VM options, installed and disabled plugins for {{toolName}} will be reset to the state provided by {{ideServicesName}}.",
        *arrayOf("toolName" to toolName, "ideServicesName" to "JetBrains IDE Services")
      ))
      Text(i18n.tr("This operation cannot be undone."))
    }
  })
}
