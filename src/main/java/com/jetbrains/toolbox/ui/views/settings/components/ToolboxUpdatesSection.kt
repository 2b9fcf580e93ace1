/*
 * Builds the Toolbox updates block of the settings screen: an automatic-update toggle bound to the
 * appearance settings and an update-quality picker bound to the self-update state. Each field
 * reads its value from a view state and sends user changes to its view model through a method
 * reference remembered per model instance, so the callback stays the same across recompositions.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.views.ToolQualitySetting
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.TextWithContextHelp

/**
 * Renders settings screen item responsible for managing Toolbox updates
 */
@Composable
fun ToolboxUpdatesContent(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    selfUpdateState: SelfUpdateViewState,
    selfUpdateModel: SelfUpdateViewModel
) {
    IslandFieldColumn {
        UpdateAppAutomaticallyField(state, model)
        // Passes islandStyle = true here because the picker sits inside the island column; the
        // parameter defaults to false for other callers.
        UpdateQualityField(selfUpdateState, selfUpdateModel, islandStyle = true)
    }
}

@Composable
fun UpdateAppAutomaticallyField(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
) {
    val i18n = LocalI18n.current
    // When the setting is locked, the toggle is disabled and its label gains a lock icon whose
    // popup explains the restriction; when unlocked, listOfNotNull drops the null and no icon is
    // shown.
    BooleanPreference(
        value = state.updateAppAutomatically.value,
        enabled = state.updateAppAutomatically.isLocked.not(),
        onChange = remember(model) {
            // Keyed on model, so a new callback is created only when the model instance changes.
            model::onUpdateAppAutomaticallyChange
        },
        label = {
            TextWithContextHelp(
                text = i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
                icons = listOfNotNull(
                    if (state.updateAppAutomatically.isLocked) {
                        ContextHelpIcon(
                            icon = GenericImageKeys.Lock,
                            contentDescription = i18n.tr("More on the restricted status"),
                            popupContent = { LockedSettingText() }
                        )
                    } else null,
                ),
                modifier = it,
            )
        },
    )
}

@Composable
fun UpdateQualityField(
    selfUpdateState: SelfUpdateViewState,
    selfUpdateModel: SelfUpdateViewModel,
    islandStyle: Boolean = false
) {
    // The options and the current selection come from the self-update state, and picking an option
    // calls changeUpdateTo on the model.
    ToolQualitySetting(
        values = selfUpdateState.updateToOptions,
        selectedValue = selfUpdateState.selectedUpdateToOption,
        onCheckedChange = remember(selfUpdateModel) { selfUpdateModel::changeUpdateTo },
        islandStyle = islandStyle
    )
}
