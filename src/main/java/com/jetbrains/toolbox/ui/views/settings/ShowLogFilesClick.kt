/*
 * Wraps the About model's show-log-files handler as a no-argument function object.
 */
package com.jetbrains.toolbox.ui.views.settings

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class ShowLogFilesClick(about: SettingsViewModel.About) : Function0<Unit> by (about::onShowLogFilesClick)
