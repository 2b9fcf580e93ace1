/*
 * Callback object that passes each chosen HttpLoggingVerbosity value unchanged to the advanced
 * settings model's HTTP logging verbosity handler.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class HttpLoggingVerbosityChangeHandler(private val model: SettingsViewModel.Advanced) : Function1<HttpLoggingVerbosity, Unit> {
    override fun invoke(value: HttpLoggingVerbosity) {
        model.onHttpLoggingVerbosityChange(value)
    }
}
