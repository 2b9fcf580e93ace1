package com.jetbrains.toolbox.intellij

import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Before a new config directory is first created, writes "merge-configs" into its migrate.config, so
 * the IDE still offers to import the settings of an earlier version on its first start. An existing
 * directory is left as it is.
 */
fun FileSystem.populateMigrateConfig(configDirectory: Path, toolMoniker: String? = null) {
  val forTool = toolMoniker?.let { " for $it" } ?: ""
  if (exists(configDirectory)) {
    Logger.debug("Not creating 'migrate.config' in '$configDirectory'$forTool since the directory already exists")
    return
  }
  val migrateConfigFile = configDirectory.resolve("migrate.config")
  createDirectories(configDirectory)
  sink(migrateConfigFile).buffer().use {
    it.writeUtf8("merge-configs")
  }
  Logger.info("Created '$migrateConfigFile'$forTool")
}
