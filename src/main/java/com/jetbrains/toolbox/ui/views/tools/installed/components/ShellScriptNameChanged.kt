/*
 * Callback that forwards each edited shell script name, unchanged, to the view model's shell
 * script name handler.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

internal class ShellScriptNameChanged(
  private val model: InstalledToolMetaViewModel,
) : Function1<String, Unit> {

  override fun invoke(scriptName: String) {
    model.onShellScriptNameChanged(scriptName)
  }
}
