package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.HSpacer

@Composable
private fun XmxField(
  xmx: String,
  defaultXmx: String,
  onChange: (String) -> Unit,
) {
  val i18n = LocalI18n.current
  // A non-numeric xmx becomes null, which leaves the field empty so the placeholder shows.
  val normalizedXmx = remember(xmx) { xmx.toLongOrNull() }
  // An unparsable default falls back to 0, so the placeholder then reads "0".
  val normalizedDefaultXmx = remember(defaultXmx) { defaultXmx.toLongOrNull() ?: 0L }
  val currentXmx = normalizedXmx?.toString().orEmpty()
  val textFieldValue = TextFieldValue(currentXmx)
  // Not keyed on xmx, so this state keeps the user's text after xmx changes from outside; the copy
  // below decides which text is shown.
  val inputValueState = remember { mutableStateOf(textFieldValue) }

  val isValidXmxState = remember {
    derivedStateOf {
      // Only a positive whole number is valid: "", "0", "-5" and "512m" all show an error.
      inputValueState.value.text.toLongOrNull()?.let { it > 0 } ?: false
    }
  }

  Field {
    var copyInputValueState by remember { mutableStateOf(textFieldValue) }
    // Keep the last accepted input while it still matches the current value
    val inputValue = if (currentXmx == copyInputValueState.text) copyInputValueState else inputValueState.value

    Row(verticalAlignment = Alignment.CenterVertically) {
      Label(i18n.tr("Maximum heap size"), Modifier.alignByBaseline())
      HSpacer(1.unit)
      Input(
        value = inputValue,
        onValueChange = { inputValue ->
          inputValueState.value = inputValue

          inputValue.text
            .toLongOrNull()
            ?.takeIf { isValidXmxState.value && it != normalizedXmx }
            ?.let {
              // onChange fires only for valid numbers that differ from normalizedXmx, so retyping
              // the current value reports nothing.
              onChange(it.toString())
              // Records the accepted text so that, once xmx catches up to it, the field keeps that
              // exact TextFieldValue and its selection.
              copyInputValueState = inputValue
            }
        },
        placeHolder = normalizedDefaultXmx.toString(),
        isError = !isValidXmxState.value,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
          .alignByBaseline()
          .width(7.unit)
          .testTag("heapSize")
      )
      HSpacer(1.unit)
      Text(i18n.tr("MB"), Modifier.alignByBaseline())
    }
  }
}

@Composable
private fun DataLocationInput(
  dataLocation: String,
  onChange: (String) -> Unit,
  enabled: Boolean = true,
  validate: (String) -> String? = { null },
) {
  PathInput(
    path = dataLocation,
    onPathChange = {
      onChange(it)
      it
    },
    enabled = enabled,
    validate = validate,
  )
}

@Composable
private fun IDEDirectoryInput(
  path: String,
  name: LocalizableString,
  onChange: (String) -> Unit,
  enabled: Boolean = true,
  validate: (String) -> String? = { null },
) {
  PathInput(
    path = path,
    label = name,
    onPathChange = {
      onChange(it)
      it
    },
    enabled = enabled,
    validate = validate,
  )
}

@Composable
private fun IDEDirectoriesInput(
  ideDirectories: IDEDirectories,
  onChange: (IDEDirectories) -> Unit,
  enabled: Boolean = true,
  validateConfig: (String) -> String? = { null },
  validateSystem: (String) -> String? = { null },
  validatePlugins: (String) -> String? = { null },
  validateLogs: (String) -> String? = { null },
) {
  val i18n = LocalI18n.current

  Column {
    // Each input replaces only its own directory and carries the other three over from
    // ideDirectories.
    IDEDirectoryInput(
      path = ideDirectories.system.toString(),
      name = i18n.ptrl("IDE system directory"),
      onChange = { ideDirectories.copy(system = ExpandablePath(it)).let(onChange) },
      enabled = enabled,
      validate = validateSystem,
    )

    IDEDirectoryInput(
      path = ideDirectories.config.toString(),
      name = i18n.ptrl("IDE configuration directory"),
      onChange = { ideDirectories.copy(config = ExpandablePath(it)).let(onChange) },
      enabled = enabled,
      validate = validateConfig,
    )

    IDEDirectoryInput(
      path = ideDirectories.logs.toString(),
      name = i18n.ptrl("IDE logs directory"),
      onChange = { ideDirectories.copy(logs = ExpandablePath(it)).let(onChange) },
      enabled = enabled,
      validate = validateLogs,
    )

    IDEDirectoryInput(
      path = ideDirectories.plugins.toString(),
      name = i18n.ptrl("IDE plugin directory"),
      onChange = { ideDirectories.copy(plugins = ExpandablePath(it)).let(onChange) },
      enabled = enabled,
      validate = validatePlugins,
    )
  }
}

@Composable
private fun EditJvmOptionsField(onClick: () -> Unit) {
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current
  Field {
    // Keyed on both values so a new onClick or statistics manager rebuilds the handler; the usage
    // event is logged before onClick runs.
    val onLinkClick: () -> Unit = remember(statisticsManager, onClick) {
      {
        statisticsManager.logger.log(Fus.Counters.UI.VMOptions, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
        onClick()
      }
    }
    Link(i18n.tr("Edit JVM options…"), modifier = Modifier.testTag("editJvmOptionsButton"), onClick = onLinkClick)
  }
}
