/*
 * Calls the view model's logFileExists from inside a produceState scope that holds a Boolean.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.ProduceStateScope
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

internal suspend fun ProduceStateScope<Boolean>.awaitLogFileExists(viewModel: InstalledToolMetaViewModel) {
  viewModel.logFileExists()
}
