/*
 * No-argument click callback that forwards each invocation to the view model's onShowLogFilesClick
 * handler.
 */
package com.jetbrains.toolbox.ui.views.settings

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private class ShowLogFilesClickFunction(private val model : SettingsViewModel) : Function0<Unit> {
    override fun invoke() {
        model.onShowLogFilesClick()
    }
}
