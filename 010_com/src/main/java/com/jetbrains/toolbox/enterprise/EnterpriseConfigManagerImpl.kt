/*
 * Holds the active enterprise machine config as a state flow, preferring an admin-level file over
 * a per-user file. The constructor reads the files once, and watchConfigFilesForChanges re-reads
 * them whenever EnterpriseConfigChangeCollector passes on a change to either path.
 * hasAdminLevelConfig is set on each re-read. While an admin config is active, it blocks the
 * user-level operations: accepting a link config and leaving the organization.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.io.isReadable
import com.jetbrains.toolbox.common.io.isWritable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

class EnterpriseConfigManagerImpl(
  internal val userConfigPath: Path = StandardPaths.toolboxDataLocation.resolve("enterprise-config.json"),
  private val fileSystem: FileSystem,
  private val coroutineScope: CoroutineScope,
) : EnterpriseConfigManager {

  /**
   * Unlike userConfigPath, this path cannot be injected; the watch roots and the collector's
   * filter both compare against it.
   */
  internal val adminConfigPath: Path = StandardPaths.systemAppData.resolve("enterprise-config.json")

  private val _solidConfig: MutableStateFlow<TbeMachineConfig?>
  override var hasAdminLevelConfig: Boolean

  init {
    val adminConfig = tryReadAdminConfig()
    // The user file is read only when no admin config was obtained. An admin file that exists but
    // fails to parse yields null, so the user file is used and the flag stays false.
    val userConfig = if (adminConfig == null) {
      tryReadUserConfig()
    } else {
      null
    }
    _solidConfig = MutableStateFlow(adminConfig ?: userConfig)
    hasAdminLevelConfig = adminConfig != null
  }

  override val solidConfig: StateFlow<TbeMachineConfig?>
    get() = _solidConfig.asStateFlow()

  private fun tryReadAdminConfig(): TbeMachineConfig? {
    // Snapshot builds with a non-blank TBE_DEBUG_HOST get a config holding only that server URL,
    // read from no file and counted as admin-level.
    if (Build.isSNAPSHOT) {
      System.getenv("TBE_DEBUG_HOST")?.nullIfBlank?.let { host ->
        Logger.error("Using TBE DEBUG MODE")
        return object : TbeMachineConfig {
          override val tbeServerUrl = host
        }
      }
    }
    if (!fileSystem.exists(adminConfigPath)) {
      return null
    }
    Logger.info("Found an admin enterprise config at $adminConfigPath")
    // An unreadable admin file counts as absent, so the user config takes over.
    if (!fileSystem.isReadable(adminConfigPath)) {
      Logger.warn("The admin enterprise config at $adminConfigPath is not user-readable, skipping")
      return null
    }
    if (fileSystem.isWritable(adminConfigPath)) {
      Logger.warn("The admin enterprise config at $adminConfigPath is user-writable")
    }
    return tryReadConfigFromFile(adminConfigPath)?.also {
      Logger.info("Enabling the admin enterprise config at $adminConfigPath")
    }
  }

  private fun tryReadUserConfig(): TbeMachineConfig? {
    if (!fileSystem.exists(userConfigPath)) {
      return null
    }
    Logger.info("Found a user enterprise config at $userConfigPath")
    if (!fileSystem.isReadable(userConfigPath)) {
      Logger.warn("The user enterprise config at $userConfigPath is not user-readable, skipping")
      return null
    }
    return tryReadConfigFromFile(userConfigPath)?.also {
      Logger.info("Enabling the user enterprise config at $userConfigPath")
    }
  }

  private fun tryReadConfigFromFile(path: Path): TbeMachineConfig? {
    return try {
      // use closes the source even on failure; any exception from reading or parsing becomes null
      // with a warning.
      fileSystem.source(path).buffer().use {
        TbeMachineConfigFactory.fromConfigData(it.readByteArray())
      }
    } catch (e: Exception) {
      Logger.warn("Couldn't parse the enterprise config at $path")
      null
    }
  }

  override fun watchConfigFilesForChanges(filewatcher: FileSystemWatcher) {
    // Watches the parent directories rather than the files, so the collector must narrow events to
    // the two paths; a path without a parent adds no root.
    userConfigPath.parent?.let { filewatcher.addWatchRoot(it) }
    adminConfigPath.parent?.let { filewatcher.addWatchRoot(it) }
    coroutineScope.launch {
      // Re-read the configs whenever one of the config files changes
      filewatcher.events.collect(
        EnterpriseConfigChangeCollector(
          FlowCollector<FileSystemWatcher.Event> {
            // Re-reads with the same admin-first precedence as init and replaces the value even
            // when both reads come back null.
            val adminConfig = tryReadAdminConfig()
            _solidConfig.value = adminConfig ?: tryReadUserConfig()
            hasAdminLevelConfig = adminConfig != null
          },
          this@EnterpriseConfigManagerImpl
        )
      )
    }
  }

  override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    if (hasAdminLevelConfig) {
      Logger.warn("Accepting a user enterprise config has no effect due to the presence of the admin config at $adminConfigPath")
      return
    }
    Logger.info("Accepted a new user enterprise config")
    // The config is applied in memory before the save checks, so it stays active for this process
    // even if the file cannot be written.
    _solidConfig.value = newConfig.config
    if (fileSystem.exists(userConfigPath) && !fileSystem.isWritable(userConfigPath)) {
      Logger.error("The user enterprise config file at $userConfigPath exists and is not writeable, can't save the config!")
      return
    }
    // The sink overwrites any existing user file with the raw suggestion bytes, not a
    // re-serialised config.
    userConfigPath.parent?.let { fileSystem.createDirectories(it) }
    fileSystem.sink(userConfigPath).buffer().use {
      it.write(newConfig.rawBytes)
    }
  }

  override suspend fun leaveOrganization() {
    if (hasAdminLevelConfig) {
      Logger.error("Cannot leave organization when using admin config from $adminConfigPath")
      return
    } else {
      Logger.info("Leaving organization ${solidConfig.value?.tbeServerUrl}")
      // Deleting the file keeps the next start from restoring the config.
      fileSystem.delete(userConfigPath)
      _solidConfig.value = null
    }
  }

  override fun getConfigPath(): Path? = solidConfig.value?.let {
    // Returns null when no config is active; in debug mode this reports adminConfigPath although
    // no file need exist there.
    if (hasAdminLevelConfig) adminConfigPath else userConfigPath
  }
}
