/*
 * Wraps the settings and self-update models in a no-argument composable that draws the settings
 * list through AppSettingsList, passing null as the first argument.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

class SettingsContent(
    private val model: SettingsViewModel?,
    private val selfUpdateModel: SelfUpdateViewModel?
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        AppSettingsList(
            null,
            model,
            selfUpdateModel
        )
    }
}
