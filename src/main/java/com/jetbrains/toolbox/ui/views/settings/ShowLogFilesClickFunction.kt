package com.jetbrains.toolbox.ui.views.settings

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

/**
 * Zero-argument click callback that forwards each call to onShowLogFilesClick on the model.
 */
private class ShowLogFilesClickFunction(private val receiver : SettingsViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.onShowLogFilesClick()
    }
}
