package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

/**
 * Nothing is checked here; the script name reaches the model exactly as given.
 */
class ShellScriptNameChangedAction(private val model: InstalledToolMetaViewModel) : (String) -> Unit {
  override operator fun invoke(scriptName: String) = model.onShellScriptNameChanged(scriptName)
}
