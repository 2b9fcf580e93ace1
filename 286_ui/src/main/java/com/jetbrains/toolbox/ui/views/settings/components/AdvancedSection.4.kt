/*
 * Compose pieces for the advanced settings section: a checkbox-headed block that is hidden in
 * showcase mode, a port text field, and a layout wrapper for dangerous settings. The port field
 * discards input longer than five characters and shows an error when the text is empty,
 * non-numeric or outside 1024–49151; for example, "80" shows the error and "8080" does not.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.offset
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Label
import kotlin.math.roundToInt

@Composable
private fun AdvancedSection(
  state: SettingsViewState.Advanced,
  model: SettingsViewModel.Advanced,
  expanded: Boolean?,
  onHeaderClick: () -> Unit,
  leadingContent: @Composable () -> Unit,
  separateDangerousSettings: Boolean = false,
  groupInstalledToolsOptions: Boolean = false
) = Row {
  // With both transitions set to None, the section appears and disappears instantly whenever
  // showcase mode changes.
  AnimatedVisibility(!state.showcaseMode, enter = EnterTransition.None, exit = ExitTransition.None) {
    Checkbox(
      initiallyExpanded = expanded,
      onToggle = onHeaderClick,
      checked = state.advancedExpanded,
      header = leadingContent,
      modifier = Modifier.testId("AdvancedSettings")
    ) {
      OptionsRows1 {
        // The second options row is composed only when grouping is requested and showcase mode is
        // off.
        val optionsInLine = groupInstalledToolsOptions && !state.showcaseMode
          if (optionsInLine) {
            OptionsRows2()
          }
      }
    }
  }
}

@Composable
private fun PortInput(value: TextFieldValue, isError: Boolean, onTextChange: () -> Unit, onValueChange: ((TextFieldValue) -> Unit), modifier: Modifier = Modifier) = TextField(
    value = value,
    onValueChange = { newValue: TextFieldValue ->
      // A port number has at most five digits; longer input is ignored
      if (newValue.text.count() <= 5) {
        // Edits that change only the selection or cursor leave the text unchanged, so they skip
        // this callback but are still forwarded below.
        if (newValue.text != value.text) {
          onTextChange.invoke()
        }
        onValueChange.invoke(newValue)
      }
    },
    modifier = Modifier then(modifier),
    label = {
      Text(i18n("settings.advanced.localhost.port.text"))
    },
    log = isError,
    errorMessage = if ((value.text.isEmpty() || (value.text.toIntOrNull() ?: 0) < 1024 || (value.text.toIntOrNull() ?: 0) > 49151)) i18n("settings.advanced.localhost.port.error") else null,
    enabled = true,
    gravity = 0.5f
  )

/**
 * Shows the text through the dangerous-setting layout, so it gets the same reduced width.
 */
@Composable
private fun DangerousSettingsLabel(text: String, modifier: Modifier = Modifier) = withDangerousSettingLayout(modifier) {
  Label(text)
}

@OptIn(UnifiedTestPlatformKeylightIntellijApi::class)
@Composable
private fun OptionsRows2() {
}

/**
 * The content is measured with its width constraints offset by minus 20 times the density,
 * rounded; at density 2 that is 40 pixels less. The box then takes the content's measured size.
 */
@Composable
internal fun withDangerousSettingLayout(modifier: Modifier = Modifier, content: @Composable () -> Unit) = Box(
  modifier = modifier.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.offset(horizontal = (-20*(density)).roundToInt()))
    layout(placeable.width, placeable.height) {
      // placeRelative puts the content at the start edge, which is mirrored in right-to-left
      // layouts.
      placeable.placeRelative(0, 0)
    }
  }.testId("DangerousCheckbox")
) {
  content()
}
