/*
 * Composables that build the behavior block of the settings screen. BehaviorContent stacks these
 * inside an island column, in order: an autostart toggle, an optional Start Menu toggle, optional
 * plugin settings, a separator, a heading, and a hotkey input. Each field reads its current value
 * from the Appearance view state and reports changes to the Appearance view model. Change
 * callbacks are remembered per model instance, so recomposition keeps passing the same lambda.
 * Shortcut layout sizes come from the private constants at the end.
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

        // The plugins block appears only when both plugin arguments are supplied. Passing just the
        // state or just the model leaves it out without any error.
        if (pluginsState != null && pluginsModel != null) {
            PluginsContent(
                state = pluginsState,
                model = pluginsModel,
                automaticUpdateLabel = i18n.tr("Update plugins automatically"),
            )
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
fun AutostartField(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance, labelText: String? = null) {
    val i18n = LocalI18n.current

    // A caller-supplied label takes priority. Otherwise the translated default is used, with the
    // appName placeholder filled by "Toolbox App".
    val autostartInstallString = labelText ?: i18n.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App")

    // Keyed on model, the bound function reference is created once per model instance.
    // BooleanPreference then gets the same callback on every recomposition until the model
    // changes.
    val autostartInstallOnChange = remember(model) { model::onAutostartChange }

    BooleanPreference(
        label = autostartInstallString,
        checked = state.autostart,
        onCheckedChanged = autostartInstallOnChange,
    )
}

@Composable
fun StartMenuShortcutField(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance, labelText: String? = null) {
    val i18n = LocalI18n.current

    val startMenuShortcut = state.startMenuShortcut

    // A null value hides the whole row. A false value still shows the toggle, just unchecked.
    if (startMenuShortcut != null) {
        val startMenuShortcutInstallString = labelText ?: i18n.tr("Add {{appName}} to Start Menu", "appName" to "Toolbox App")

        val startMenuShortcutInstallOnChange = remember(model) { model::onStartMenuShortcutChange }

        BooleanPreference(
            label = startMenuShortcutInstallString,
            checked = startMenuShortcut,
            onCheckedChanged = startMenuShortcutInstallOnChange,
        )
    }
}

/**
 * This uses HotkeyInput with an app-opening placeholder. It reads state.hotkey and writes through
 * onHotkeyValueChanged, the same pair the widget input below uses, so both edit one shared hotkey
 * value.
 */
@Composable
fun OpenAppShortcutField(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
    val i18n = LocalI18n.current

    val hotkey = state.hotkey

    val onHotkeyValueChange = remember(model) { model::onHotkeyValueChanged }

    HotkeyInput(
        hotkey = hotkey,
        onHotkeyChange = onHotkeyValueChange,
        placeholder = i18n.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App"),
    )
}


/**
 * This uses the value-style hotkey input at a fixed width. While the input waits for key presses,
 * it shows a separate listening placeholder.
 */
@Composable
private fun OpenWidgetShortcutInput(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
    val i18n = LocalI18n.current
    val hotkey = state.hotkey

    val onHotkeyValueChange = remember(model) { model::onHotkeyValueChanged }

    HotkeyValueInput(
        hotkey = hotkey,
        onHotkeyChange = onHotkeyValueChange,
        modifier = Modifier.width(ShortcutInputWidth),
        placeholder = i18n.tr("Open widget"),
        listeningPlaceholder = i18n.tr("Press keys"),
        // A clear button is shown only while a hotkey is assigned
        trailingContent = hotkey?.let {
            {
                // Clicking the button passes null to onHotkeyValueChanged, which clears the
                // assigned hotkey. The click lambda is remembered per model, like the other
                // callbacks.
                IconButton(
                    image = GenericImageKeys.Close,
                    modifier = Modifier.cursor(PointerIcon.Hand),
                    tooltip = i18n.tr("Remove shortcut"),
                    style = CrystalPalette.General.secondaryIcon.current,
                    size = ClearShortcutButtonSize,
                    imageSize = defaultIconSize,
                    onClick = remember(model) { { model.onHotkeyValueChanged(null) } },
                )
            }
        },
    )
}

/**
 * This gives half a unit of vertical space above and below the separator before the shortcuts
 * heading.
 */
private val ShortcutGroupSeparatorPadding = PaddingValues(vertical = 0.5.unit)
private val ShortcutNameWidth = 20.unit
private val ShortcutDescriptionGap = 0.5.unit
/**
 * The input fills what is left of the island input width after the name column. For example, if
 * IslandInputWidth were 40 units, subtracting 20 would leave the input 20 units wide.
 */
private val ShortcutInputWidth = IslandInputWidth - ShortcutNameWidth
private val ClearShortcutButtonSize = 2.5.unit
