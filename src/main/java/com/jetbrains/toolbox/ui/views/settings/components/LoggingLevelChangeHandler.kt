/*
 * Callback object that passes each tinylog Level it receives straight to the model's logging level
 * handler.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.tinylog.Level

internal class LoggingLevelChangeHandler(private val model: SettingsViewModel.Advanced) : Function1<Level, Unit> {
    override fun invoke(value: Level) {
        model.onLoggingLevelChange(value)
    }
}
