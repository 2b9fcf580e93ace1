/*
 * Builds Compose pieces for an advanced settings screen: a row for entering the SSH SOCKS proxy
 * port range, and labels for daemon statistics settings. The port texts, the error text and the
 * dirty flag are MutableState objects owned by the caller and passed down, so these helpers read
 * and write shared state instead of keeping their own. PortRangeField stacks the input row above
 * an animated error line. DaemonStatisticsLabel adds a lock help icon only when the reporting
 * value is locked. User-facing strings go through I18n.tr.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.layout.SpacedRow

// Advanced settings section: the SSH SOCKS proxy port range row and the
// daemon statistics and lifecycle labels.

private fun endValueChanged(
  endTextFieldValue: MutableState<TextFieldValue>,
  it: TextFieldValue
) = setEndTextFieldValue(endTextFieldValue, it)

@Composable
private fun PortRangeHelpText(i18n: I18n) {
  Text(i18n.tr("The range of local ports that will be used by Toolbox App to allocate a SOCKS proxy required for the SSH dynamic port forwarding. Each connection requires one port."))
}

@Composable
private fun PortRangeRow(
  i18n: I18n,
  startTextFieldValue: MutableState<TextFieldValue>,
  sshDynamicPortForwardingError: MutableState<String>,
  dirty: MutableState<Boolean>,
  endTextFieldValue: MutableState<TextFieldValue>,
  rowScope: RowScope,
) {
  // This function is not a RowScope extension, so alignment comes from the RowScope passed in.
  // Every child uses alignByBaseline, so the label, both inputs and the dash share one text
  // baseline.
  DangerousSettingsLabel(i18n.tr("SSH SOCKS proxy port range:"), rowScope.run { Modifier.alignByBaseline() })
  // Both inputs read the same error state, so a non-null error marks the start and end fields at
  // once. The callbacks are wrapped in remember so the same lambda instances are reused across
  // recompositions.
  PortInput(
    startTextFieldValue(startTextFieldValue),
    sshDynamicPortForwardingError(sshDynamicPortForwardingError) != null,
    remember { { setDirty(dirty, true) } },
    remember { { it: TextFieldValue -> onStartTextFieldValueChange(startTextFieldValue, it) } },
    rowScope.run { Modifier.alignByBaseline() }.testTag("portRangeStartTestTag")
  )
  Text("-", rowScope.run { Modifier.alignByBaseline() })
  PortInput(
    endTextFieldValue(endTextFieldValue),
    sshDynamicPortForwardingError(sshDynamicPortForwardingError) != null,
    remember { { setDirty(dirty, true) } },
    remember { { it: TextFieldValue -> endValueChanged(endTextFieldValue, it) } },
    rowScope.run {
      Modifier.alignByBaseline()
    },
  )
  // Attaches PortRangeHelpText as context help at the end of the row.
  ContextHelp("More on the SSH SOCKS proxy port range") {
    PortRangeHelpText(i18n)
  }
}

@Composable
private fun PortRangeField(
  i18n: I18n,
  startTextFieldValue: MutableState<TextFieldValue>,
  sshDynamicPortForwardingError: MutableState<String>,
  dirty: MutableState<Boolean>,
  endTextFieldValue: MutableState<TextFieldValue>,
  rowScope: RowScope,
) {
  Column {
    SpacedRow(1.unit) {
      // Passes the SpacedRow's own RowScope, so baseline alignment applies inside this row, which
      // has 1.unit spacing between items.
      PortRangeRow(
        i18n, startTextFieldValue,
        sshDynamicPortForwardingError, dirty,
        endTextFieldValue,this
      )
    }

    // Range error text
    FadeInOut(
      sshDynamicPortForwardingError(sshDynamicPortForwardingError),
      fadeIn = fastVerticalExpandTransition,
      fadeOut = fastVerticalShrinkTransition
    ) { error ->
      Text(error)
    }
  }
}

/**
 * Body of the help popup for the lock icon in DaemonStatisticsLabel.
 */
@Composable
private fun ControlledExternallyText(i18n: I18n) {
  Text(i18n.tr("This setting is controlled externally"))
}

@Composable
private fun DaemonStatisticsLabel(
  i18n: I18n,
  reporting: LockableValue,
  labelModifier: Modifier
) {
  val label = i18n.tr("Send daemon connection statistics")
  // A lock icon is shown only when the value is managed externally
  val statisticsInfoIcons= if (!reporting.isLocked) {
    null
  } else {
    ContextHelpIcon(
      GenericImageKeys.Lock,
      i18n.tr("More on the restricted status")
    ) { ControlledExternallyText(i18n) }
  }

  // listOfNotNull turns the null case into an empty list, so an unlocked value shows the plain
  // label with no icons.
  TextWithContextHelp(label, icons = listOfNotNull(statisticsInfoIcons), modifier = labelModifier)
}

@Composable
private fun HourlyLifecycleText(i18n: I18n, columnScope: ColumnScope) {
  Text(i18n.tr("Send hourly daemon connection lifecycle data to JetBrains"))
}
