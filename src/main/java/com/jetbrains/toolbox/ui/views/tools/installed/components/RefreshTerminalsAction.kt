/*
 * Adapts the model's refreshTerminals into a () -> Unit value that callers invoke with no
 * arguments.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

class RefreshTerminalsAction(private val model: InstalledToolMetaViewModel) : () -> Unit {
  override operator fun invoke() = model.refreshTerminals()
}
