/*
 * Wraps the view model as a plain function value, so UI code can pass it wherever a (String?) ->
 * Unit callback is expected.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

/**
 * Forwards custom name changes to [InstalledToolMetaViewModel.onCustomNameChanged].
 */
class CustomNameChangeHandler(private val viewModel: InstalledToolMetaViewModel) : (String?) -> Unit {

  override operator fun invoke(name: String?) {
    viewModel.onCustomNameChanged(name)
  }
}
