/*
 * Six serializable constants naming where an installation came from.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
enum class InstallSource {
  Unknown,
  InstalledByUser,
  InstalledAutomatically,
  Migrated,
  Detected,
  Installer,
}
