/*
 * A (Boolean) -> Unit adapter: each invocation passes its Boolean unchanged to the model's
 * onRunAsAdministratorValueChanged handler.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

class RunAsAdministratorValueChangedAction(private val model: InstalledToolMetaViewModel) : (Boolean) -> Unit {
  override operator fun invoke(value: Boolean) = model.onRunAsAdministratorValueChanged(value)
}
