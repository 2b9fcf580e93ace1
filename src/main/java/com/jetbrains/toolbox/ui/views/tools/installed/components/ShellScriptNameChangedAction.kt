package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

/**
 * Nothing is checked here; the script name reaches the receiver exactly as given.
 */
class ShellScriptNameChangedAction(private val receiver: InstalledToolMetaViewModel) : (String) -> Unit {
  override operator fun invoke(scriptName: String) = receiver.onShellScriptNameChanged(scriptName)
}
