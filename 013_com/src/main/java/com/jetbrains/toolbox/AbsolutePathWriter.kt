/*
 * Settings-store callback that passes the installation directory's absolute path to cleanupPath.
 */
package com.jetbrains.toolbox

internal class AbsolutePathWriter(private val installation: ToolInstallation) : (SettingsStore) -> Unit {

  override fun invoke(store: SettingsStore) {
    val absolutePath = installation.getDirectoryOf().absolutePath
    store.cleanupPath(absolutePath)
  }

}
