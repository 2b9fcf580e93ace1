/*
 * Stores a tool install directory in settings, storing null when it equals the standard user
 * install path.
 */
@file:JvmName("SettingsManagerImplKt")

package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.StandardPaths

fun SelfSettings.withNewInstallDirectoryForTools(directory: String): SelfSettings {
  return copy(install_location = directory.takeUnless { it == StandardPaths.userInstallPath.toString() })
}
