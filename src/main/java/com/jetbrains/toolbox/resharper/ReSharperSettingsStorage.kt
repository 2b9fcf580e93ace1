package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension

/**
 * Hive and build number storage backed by [ReSharperToolExtension].
 */
internal object ReSharperSettingsStorage : ActiveBuildStorage<ReSharperToolExtension>, HiveStorage<ReSharperToolExtension> {
  override suspend fun getActiveBuild(extension: ReSharperToolExtension) = extension.activeBuild
  override suspend fun getStoredHive(extension: ReSharperToolExtension) = extension.hive

  /**
   * The installer stores an empty BuildNumber here to mark that no build is active.
   */
  override suspend fun setActiveBuild(extension: ReSharperToolExtension, activeBuild: BuildNumber) {
    extension.activeBuild = activeBuild
  }

  override suspend fun storeHive(extension: ReSharperToolExtension, hive: String) {
    extension.hive = hive
  }
}
