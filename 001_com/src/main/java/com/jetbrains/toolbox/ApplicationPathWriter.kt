/*
 * Callback that sets a ShellLaunchersKey's install directory to the absolute path of the
 * AppDirManager's application directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ShellLaunchersKey

private class ApplicationPathWriter(private val appDirManager: AppDirManager) : (ShellLaunchersKey) -> Unit {

  override fun invoke(key: ShellLaunchersKey) {
    key.setInstallDirectory(appDirManager.getAppDir().absolutePath)
  }
}
