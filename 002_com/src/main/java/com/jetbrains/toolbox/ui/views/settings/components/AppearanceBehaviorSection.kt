/*
 * Renders the appearance and behavior settings as a column of form rows. It reads values from the
 * settings and self-update view states and forwards each edit to the matching view-model callback.
 * Layout direction, the URI handler and translations are read from composition locals once and
 * handed down to helpers. Several rows appear only under conditions: gateway integration, a
 * non-null state value, or more than one update option. Locked preferences are shown disabled,
 * with a warning attached to their help.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.LocalFieldPaddings as GatewayAwareFieldPaddings
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.geometry.unit

@Composable
fun AppearanceBehaviorSection(
  state: SettingsViewState.Appearance,
  model: SettingsViewModel.Appearance,
  selfUpdateState: SelfUpdateViewState,
  selfUpdateModel: SelfUpdateViewModel,
) {
  // Read once up front so that the non-composable Theme.localize helper and the nested lambdas
  // receive them as plain values.
  val layoutDirection = LocalLayoutDirection.current
  val uriHandler = LocalUriHandler.current
  val i18n = LocalI18n.current

  // Gateway-aware field paddings without the top padding; the start padding is used on both sides
  Field(contentPadding = PaddingValues(
    GatewayAwareFieldPaddings.current.calculateStartPadding(layoutDirection),
    0.unit,
    GatewayAwareFieldPaddings.current.calculateStartPadding(layoutDirection),
    GatewayAwareFieldPaddings.current.calculateBottomPadding(),
  )) {
    HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
      ThemeAndSomething(state, model, i18n)
    }
  }
  // One toggle button per entry in availableThemes, labelled through localize; choosing one sends
  // that Theme to onThemeChange.
  Field(control = {
    ToggleButtonGroup(state.theme, state.availableThemes.map { theme ->
      ToggleButtonItem(theme, theme.localize(i18n))
    }) { newTheme ->
      model.onThemeChange(newTheme)
    }
  }) {
    Label(i18n.tr("Theme:"))
  }
  // Background effects are offered only when the gateway integration local is true.
  if (LocalGatewayIntegration.current) {
    BooleanPreference(i18n.tr("Use background effects"),
      value = state.backgroundEffects,
      selector = model::onBackgroundEffectsChange)
  }
  BooleanPreference(i18n.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App"),
    value = state.autostart,
    selector = model::onAutostartChange)

  // A null startMenuShortcut hides this row entirely instead of showing it switched off.
  state.startMenuShortcut?.also { startMenuShortcutValue ->
    BooleanPreference(i18n.tr("Add {{appName}} to Start Menu", "appName" to "Toolbox App"),
      value = startMenuShortcutValue,
      selector = model::onStartMenuShortcutChange)
  }

  // enabled is the negation of isLocked, so a locked value stays visible but cannot be toggled;
  // the warning help is passed only while locked, and null otherwise.
  BooleanPreference(
      value = state.updateAppAutomatically.value,
      enabled = !state.updateAppAutomatically.isLocked(),
      selector = model::onUpdateAppAutomaticallyChange,
      description = { labelModifier: Modifier ->
        TextWithContextHelp(i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
          lockedHelpTitle = i18n.tr("More on the restricted status"),
          modifier = labelModifier,
          lockedHelp = if (state.updateAppAutomatically.isLocked()) {
            { ContextHelpTaggedWarning() }
          } else null)
      })

  // The picker appears only with two or more options; with one option or none there is nothing to
  // choose.
  selfUpdateState.updateToOptions.takeIf { it.size > 1 }?.also { options ->
    Field(label = {
      Label(i18n.tr("Update to"))
    }) {
      // The last option is passed to every label as warnQuality.
      val warnQuality = options.last()
      val items = options.map { option ->
        RadioItem(option,
          label = { UpdateOptionLabel(i18n, option, warnQuality) },
          description = { UpdateOptionDescription(i18n, option) })
      }
      // The selected item is matched by order, not by equality; if no option shares the stored
      // quality's order, firstOrNull gives null and nothing is selected, e.g. a stored order of 2
      // against options ordered 0 and 1.
      RadioButtonGroup(items,
        options.firstOrNull { it.order == state.updateQuality.order },
        Modifier.padding(start = 20.dp),
      ) { option ->
        selfUpdateModel.onUpdateToChange(option)
      }
    }
  }

  // Follows the same locked pattern as the update toggle, and also supplies help content that
  // shows AnonymousStatisticsHelp with the URI handler.
  BooleanPreference(
    value = state.anonymousStatistics.value,
    enabled = !state.anonymousStatistics.isLocked(),
    selector = model::onAnonymousStatisticsChange,
    description = { labelModifier: Modifier ->
      TextWithContextHelp(i18n.tr("Send anonymous usage statistics to JetBrains"),
          i18n.tr("More on sending the anonymous usage statistics to JetBrains"),
          i18n.tr("More on the restricted status"),
          labelModifier,
          { AnonymousStatisticsHelp(i18n, uriHandler) },
          if (state.anonymousStatistics.isLocked()) {
            { ContextHelpTaggedWarning() }
          } else null)
    })

  // A null hotkey state hides the shortcut input.
  state.hotkey?.also { hotkeyState ->
    HotkeyInput(value = hotkeyState,
      onValueChanged = model::onHotkeyValueChanged,
      label = i18n.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App")
    )
  }
}

/**
 * The when has no else branch, so it compiles only while these three cases cover every Theme; a
 * new theme value needs a label here.
 */
private fun Theme.localize(i18n: I18n): String = when (this) {
  Theme.System -> i18n.tr("System")
  Theme.Light -> i18n.tr("Light")
  Theme.Dark -> i18n.tr("Dark")
}
