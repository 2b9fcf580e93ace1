/*
 * Adapts the view model to a (Boolean) -> Unit callback, so a toggle can report the
 * run-as-administrator choice directly; each call forwards the new value unchanged.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

/**
 * Forwards "run as administrator" changes to [InstalledToolMetaViewModel.onRunAsAdministratorValueChanged].
 */
class RunAsAdministratorHandler(private val viewModel: InstalledToolMetaViewModel) : (Boolean) -> Unit {

  override operator fun invoke(runAsAdmin: Boolean) {
    viewModel.onRunAsAdministratorValueChanged(runAsAdmin)
  }

}
