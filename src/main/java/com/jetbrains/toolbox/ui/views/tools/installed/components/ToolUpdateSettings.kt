/*
 * Renders an installed tool's update settings as a vertical column of controls built from an
 * UpdateMetadata snapshot, and sends each user change to the InstalledToolMetaViewModel callbacks
 * instead of changing state here. The auto-update toggle appears only when the tool is ready to
 * update. The update-option selector always appears. The keep-version toggle appears only when a
 * version name is present.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.views.ToolQualitySetting
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.TextWithContextHelp

@Composable
fun ToolUpdateSettings(
    updateMetadata: InstalledToolSettingsViewState.UpdateMetadata,
    model: InstalledToolMetaViewModel,
) {
    val i18n = LocalI18n.current
    Column {
        // When the tool is not ready to update, the auto-update toggle is left out entirely rather
        // than shown disabled.
        if (updateMetadata.readyToUpdate) {
            // A locked setting disables the toggle and adds a lock help icon to the label; when
            // unlocked, listOfNotNull leaves the icon list empty.
            BooleanPreference(
                updateMetadata.installUpdatesAutomatically.value,
                enabled = !updateMetadata.installUpdatesAutomatically.isLocked,
                model::onInstallUpdatesAutomatically,
                label = { labelModifier ->
                    TextWithContextHelp(
                        i18n.tr("Update the tool automatically"),
                        listOfNotNull(
                            if (updateMetadata.installUpdatesAutomatically.isLocked) ContextHelpIcon(
                                GenericImageKeys.Lock,
                                i18n.tr("More on the restricted status")
                            ) { } else null
                        ),
                        labelModifier,
                    )
                },
            )
        }

        // The model receives the chosen option's order value, not the option object itself.
        ToolQualitySetting(
            updateMetadata.updateToOptions,
            updateMetadata.selectedUpdateToOption,
            { model.onSelectedUpdateToOption(it.order) },
        )

        // A null version name hides this toggle; otherwise the name fills the {{version}}
        // placeholder in the translated label.
        updateMetadata.keepUsingVersionName?.let { name ->
            BooleanPreference(
                i18n.tr("Keep using {{version}}", "version" to name),
                i18n.tr("Ignore updates after the current version"),
                updateMetadata.keepUsingVersionToggle,
                model::onKeepUsingVersionToggle,
            )
        }
    }
}
