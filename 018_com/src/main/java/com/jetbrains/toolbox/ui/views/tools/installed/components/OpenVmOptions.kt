/*
 * Wraps the model's openVmOptions call in a suspend CoroutineScope lambda, so a caller can launch
 * it later.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import kotlinx.coroutines.CoroutineScope

fun openVmOptions(model: InstalledToolMetaViewModel): suspend CoroutineScope.() -> Unit {
  return { model.openVmOptions() }
}
