/*
 * Renders the behavior part of the settings screen: on/off toggles for launching at startup and
 * for the Start Menu entry, an optional plugin auto-update toggle, and an input for a global
 * keyboard shortcut. Each composable reads one field of SettingsViewState.Appearance and hands a
 * handler from SettingsViewModel.Appearance back to the form component. The handler is remembered
 * with the model as key, so the same function object is passed on every recomposition until the
 * model itself changes. Both shortcut inputs read state.hotkey and write through
 * onHotkeyValueChanged, and passing null clears it.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.components.form.HotkeyValueInput
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.DefaultIconSize as defaultIconSize
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The plugin toggle is drawn only when both pluginsState and pluginsModel are given; if either is
 * null, the column skips straight to the separator. The short labels passed here replace the
 * longer defaults that the field composables would otherwise build with the app name filled in.
 */
@Composable
fun BehaviorContent(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    pluginsState: SettingsViewState.Plugins? = null,
    pluginsModel: SettingsViewModel.Plugins? = null,
) {
    val i18n = LocalI18n.current
    IslandFieldColumn {
        AutostartField(state, model, i18n.tr("Launch at system start"))
        StartMenuShortcutField(state, model, i18n.tr("Add to Start Menu"))
        if (pluginsState != null && pluginsModel != null) {
            PluginsContent(pluginsState, pluginsModel, i18n.tr("Update plugins automatically"))
        }
        ViewSeparator(padding = ShortcutGroupSeparatorPadding)
        Text(
            text = i18n.tr("Keyboard shortcuts"),
            style = MaterialTheme.typography.h3,
        )
        OpenWidgetShortcutInput(state, model)
    }
}

@Composable
fun AutostartField(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    labelText: String? = null,
) {
    val i18n = LocalI18n.current
    // A null labelText falls back to a translated default with the appName placeholder
    // substituted.
    val textLabel = labelText
        ?: i18n.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App")

    BooleanPreference(
        textLabel,
        null,
        state.autostart,
        remember(model) { model::onAutostartChange },
    )
}

@Composable
fun StartMenuShortcutField(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    labelText: String? = null,
) {
    val i18n = LocalI18n.current
    val startMenuShortcutSelected = state.startMenuShortcut

    // The option is only shown where the platform reports a Start Menu shortcut state
    if (startMenuShortcutSelected != null) {
        val textLabel = labelText ?: i18n.tr("Add {{appName}} to Start Menu", "appName" to "Toolbox App")
        BooleanPreference(
            textLabel,
            null,
            startMenuShortcutSelected,
            remember(model) { model::onStartMenuShortcutChange },
        )
    }
}

@Composable
fun OpenAppShortcutField(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
    val i18n = LocalI18n.current

    // Writes the same hotkey value as the widget input below, so a change made in either one shows
    // up in both.
    HotkeyInput(
        state.hotkey,
        remember(model) { model::onHotkeyValueChanged },
        label = i18n.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App"),
    )
}

@Composable
private fun OpenWidgetShortcutInput(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
) {
    val i18n = LocalI18n.current

    HotkeyValueInput(
        value = state.hotkey,
        onValueChange = remember(model) { model::onHotkeyValueChanged },
        modifier = Modifier.width(ShortcutInputWidth),
        label = i18n.tr("Open widget"),
        placeholder = i18n.tr("Press keys"),
        trailingContent = state.hotkey?.let {
            {
                IconButton(
                    key = GenericImageKeys.Close,
                    modifier = Modifier.cursor(PointerIcon.Hand),
                    size = ClearShortcutButtonSize,
                    imageSize = defaultIconSize,
                    contentDescription = i18n.tr("Remove shortcut"),
                    tint = CrystalPalette.General.secondaryIcon.current,
                    onClick = remember(model) { { model.onHotkeyValueChanged(null) } },
                )
            }
        },
    )
}

private val ShortcutGroupSeparatorPadding = PaddingValues(vertical = 0.5.unit)
private val ShortcutNameWidth = 20.unit
private val ShortcutDescriptionGap = 0.5.unit
/**
 * The input width is derived from the shared island input width minus the space reserved for a
 * shortcut name, so it shrinks if ShortcutNameWidth grows.
 */
private val ShortcutInputWidth = IslandInputWidth - ShortcutNameWidth
private val ClearShortcutButtonSize = 2.5.unit
