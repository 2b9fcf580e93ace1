/*
 * Forwards to the receiver's openVmOptions; being suspend, it must run inside a coroutine.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

suspend fun openVmOptions(receiver: InstalledToolMetaViewModel) {
  receiver.openVmOptions()
}
