/*
 * Renders the appearance and behavior settings as a vertical run of form fields, reading each
 * shown value from the view states and sending each user change back through a view-model
 * callback. Most rows read from SettingsViewState.Appearance and report to
 * SettingsViewModel.Appearance. The update-channel radio group is the exception: its options come
 * from SelfUpdateViewState, and selections go to SelfUpdateViewModel. The start-menu, hotkey and
 * update-channel rows are shown only when their state is present or offers a real choice, and
 * locked settings render as disabled toggles with a restricted-status icon.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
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
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun AppearanceBehaviorSection(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    selfUpdateState: SelfUpdateViewState,
    selfUpdateModel: SelfUpdateViewModel,
) {
    val layoutDirection = LocalLayoutDirection.current

    val i18n = LocalI18n.current

    // The top padding is zero so the zebra row starts flush with the section. The other paddings
    // come from DefaultFieldPaddings, resolved for the current layout direction so right-to-left
    // layouts mirror correctly.
    Field(
        paddingValues = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            bottom = DefaultFieldPaddings.calculateBottomPadding(),
        ),
    ) {
        HorizontalZebra(horizontalArrangement = 1.unit, verticalAlignment = Alignment.CenterVertically) {
            zebraContent(
                i18n, state, model,
            )
        }
    }

    // The toggle group goes in the bottom slot and the "Theme:" label in the content slot. There
    // is one toggle per entry in availableThemes, and the entry equal to state.theme is selected.
    Field(bottom = {
        ToggleButtonGroup(
            value = state.theme,
            items = state.availableThemes.map {
                ToggleButtonItem(
                    value = it,
                    label = it.localize(i18n),
                )
            },
            onValueChange = { model.onThemeChange(it) },
        )
    }) {
        Label(i18n.tr("Theme:"))
    }

    BooleanPreference(
        label = i18n.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App"),
        value = state.autostart,
        onValueChange = model::onAutostartChange,
    )

    // A null startMenuShortcut drops this row entirely instead of showing it switched off.
    state.startMenuShortcut?.let {
        BooleanPreference(
            label = i18n.tr("Add {{appName}} to Start Menu", "appName" to "Toolbox App"),
            value = it,
            onValueChange = model::onStartMenuShortcutChange,
        )
    }

    // The value and the enabled flag both come from the same wrapper, so a locked setting still
    // shows its current value but cannot be changed by the user.
    BooleanPreference(
        value = state.updateAppAutomatically.value,
        enabled = !state.updateAppAutomatically.isLocked,
        onValueChange = model::onUpdateAppAutomaticallyChange,
        label = { labelModifier ->
            TextWithContextHelp(
                text = i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
                restrictedStatusText = i18n.tr("More on the restricted status"),
                modifier = labelModifier,
                // restricted-status content is only shown for a locked setting
                restrictedContent = if (state.updateAppAutomatically.isLocked) {
                    { RestrictedStatusIcon() }
                } else null,
            )
        },
    )

    val selectableUpdateOptions = selfUpdateState.updateToOptions

    // With zero or one option there is nothing to choose, so the whole "Update to" field is
    // omitted.
    if (selectableUpdateOptions.size > 1) {
        Field(
            label = { Label(i18n.tr("Update to")) },
        ) {
            // The last option is treated as the highest quality, so this depends on
            // updateToOptions being ordered with the maximum last. It is passed to every label so
            // that option can be marked.
            val maxQualityOption = selectableUpdateOptions.last()
            RadioButtonGroup(
                radioButtonItems = selectableUpdateOptions.map { quality ->
                    RadioItem(
                        value = quality,
                        label = { updateOptionLabel(i18n, quality, maxQualityOption) },
                        description = { updateOptionDescription(i18n, quality) },
                    )
                },
                initiallySelectedValue = selectableUpdateOptions
                    .firstOrNull { it.order == state.updateQuality.order },
                modifier = Modifier.padding(start = 20.dp),
                onValueChanged = { selfUpdateModel.onUpdateQualityChange(it) },
            )
        }
    }

    // This row follows the same locked pattern as automatic updates. It adds a help link whose
    // content is built by statisticsHelpContent.
    BooleanPreference(
        value = state.anonymousStatistics.value,
        enabled = !state.anonymousStatistics.isLocked,
        onValueChange = model::onAnonymousStatisticsChange,
        label = { labelModifier ->
            TextWithContextHelp(
                text = i18n.tr("Send anonymous usage statistics to JetBrains"),
                help = i18n.tr("More on sending of anonymous usage statistics to JetBrains"),
                restrictedStatusText = i18n.tr("More on the restricted status"),
                modifier = labelModifier,
                helpContent = { statisticsHelpContent(i18n) },
                restrictedContent = if (state.anonymousStatistics.isLocked) {
                    { RestrictedStatusIcon() }
                } else null,
            )
        },
    )

    // A null hotkey hides the shortcut input entirely.
    state.hotkey?.let {
        HotkeyInput(
            value = it,
            onValueChanged = model::onHotkeyValueChanged,
            label = i18n.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App"),
        )
    }
}

/**
 * The when has no else branch, so adding a Theme constant fails to compile until a label is added
 * here.
 */
private fun Theme.localize(i18n: I18n) = when (this) {
    Theme.System -> i18n.tr("System")
    Theme.Light -> i18n.tr("Light")
    Theme.Dark -> i18n.tr("Dark")
}
