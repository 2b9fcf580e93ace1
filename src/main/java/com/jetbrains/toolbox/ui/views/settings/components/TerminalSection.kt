/*
 * Renders terminal settings as a collapsible section, holding only the open/closed flag locally
 * and handing the terminal state and both callbacks unchanged to TerminalSettingsContent.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

@Composable
fun TerminalSection(
  state: SettingsViewState.Terminal,
  onTargetChange: (TerminalLaunchTarget) -> Unit,
  onRefresh: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val i18n = LocalI18n.current
  // Starts collapsed, and rememberSaveable keeps the flag across recomposition and saved-state
  // restoration.
  var expanded by rememberSaveable { mutableStateOf(false) }
  CollapsibleSection(
    title = { Text(i18n.tr("Terminal")) },
    accessibleContent = i18n.tr("Terminal settings"),
    modifier = modifier,
    expanded = expanded,
    onHeaderClick = { expanded = !expanded },
  ) {
    TerminalSettingsContent(
      state = state,
      onTargetChange = onTargetChange,
      onRefresh = onRefresh,
    )
  }
}
