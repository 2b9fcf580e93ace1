/*
 * Exposes the model's resetAllSettings as a bound, argument-free function reference for later
 * calls.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

fun resetAllSettings(model: InstalledToolMetaViewModel): () -> Unit {
  return model::resetAllSettings
}
