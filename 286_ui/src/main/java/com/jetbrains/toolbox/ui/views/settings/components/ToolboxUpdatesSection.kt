/*
 * Builds the settings block for the app's own updates: an automatic-update switch and an
 * update-quality chooser, stacked in an island-styled column. The switch reads its checked and
 * locked status from the appearance settings state and reports changes to the appearance settings
 * model. The quality chooser takes its options and current choice from the self-update state and
 * sends picks to the self-update model. Each callback is a method reference remembered per model,
 * so recomposition keeps the same function unless the model instance changes.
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
import org.jetbrains.crystal.LocalTypography
import androidx.compose.material.Text
import org.jetbrains.crystal.TextWithContextHelp

@Composable
internal fun ToolboxUpdatesContent(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    selfUpdateState: SelfUpdateViewState,
    selfUpdateModel: SelfUpdateViewModel
) = IslandFieldColumn {
    UpdateAppAutomaticallyField(state = state, model = model)
    // Passes true for islandStyle so the chooser matches the surrounding column; callers elsewhere
    // get the default false.
    UpdateQualityField(selfUpdateState = selfUpdateState, selfUpdateModel = selfUpdateModel, islandStyle = true)
}

@Composable
internal fun UpdateAppAutomaticallyField(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
) {
    val i18n = LocalI18n.current
    BooleanPreference(
        checked = state.updateAppAutomatically.value,
        enabled = !state.updateAppAutomatically.isLocked(),
        onChange = remember(model) { model::onUpdateAppAutomaticallyChange },
        title = {
            TextWithContextHelp(
                text = i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
                icons = listOfNotNull(
                    if (state.updateAppAutomatically.isLocked()) {
                        ContextHelpIcon(
                            icon = GenericImageKeys.Lock,
                            contentDescription = i18n.tr("More on the restricted status"),
                            popupContent = {
                                Text(
                                    text = LocalI18n.current.tr("This setting has been locked by your administrators and can't be changed here."),
                                    style = LocalTypography.current.htmlBody
                                )
                            }
                        )
                    } else {
                        null
                    }
                ),
                modifier = it
            )
        }
    )
}

@Composable
internal fun UpdateQualityField(
    selfUpdateState: SelfUpdateViewState,
    selfUpdateModel: SelfUpdateViewModel,
    islandStyle: Boolean = false
) {
    ToolQualitySetting(
        values = selfUpdateState.updateToOptions,
        selectedValue = selfUpdateState.selectedUpdateToOption,
        onCheckedChange = remember(selfUpdateModel) { selfUpdateModel::changeUpdateTo },
        islandStyle = islandStyle
    )
}
