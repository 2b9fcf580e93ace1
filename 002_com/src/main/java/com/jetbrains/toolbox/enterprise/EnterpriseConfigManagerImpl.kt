/*
 * Keeps the current enterprise machine config in a state flow, choosing an admin-level file over a
 * per-user file and falling back to the user file only when no admin config loads. The init block
 * picks the starting value, and watchConfigFilesForChanges keeps it up to date as either file
 * changes. hasAdminLevelConfig is shared by every method and decides whether user-level actions
 * (accepting a linked config, leaving the organization) may change anything. Callers must call
 * watchConfigFilesForChanges themselves; until then the value only changes through
 * acceptConfigFromLink or leaveOrganization.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.IdeAnalyticsConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.io.isReadable
import com.jetbrains.toolbox.common.io.isWritable
import java.security.cert.X509Certificate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class EnterpriseConfigManagerImpl(
  private val userConfigPath: Path = StandardPaths.toolboxDataLocation.resolve("enterprise-config.json"),
  private val fileSystem: FileSystem,
  private val coroutineScope: CoroutineScope,
) : EnterpriseConfigManager {
  private val adminConfigPath = StandardPaths.systemAppData.resolve("enterprise-config.json")

  private val _solidConfig: MutableStateFlow<TbeMachineConfig?>
  override val solidConfig: StateFlow<TbeMachineConfig?> get() = _solidConfig.asStateFlow()

  /**
   * True only while the current value came from the admin source; the watcher, the link handler
   * and the leave path all read it before changing the user config.
   */
  override var hasAdminLevelConfig: Boolean

  init {
    val adminLevelConfig = tryReadAdminConfig()
    // The user file is not even read when an admin config loaded, so its log lines and parse
    // warnings appear only in the fallback case.
    val userLevelConfig = if (adminLevelConfig == null) tryReadUserConfig() else null
    val initialConfig = adminLevelConfig ?: userLevelConfig
    _solidConfig = MutableStateFlow(initialConfig)
    hasAdminLevelConfig = adminLevelConfig != null
  }

  private fun tryReadAdminConfig(): TbeMachineConfig? {
    // In snapshot builds a non-blank TBE_DEBUG_HOST returns a built-in config with that URL before
    // any file is checked, so it also counts as an admin config.
    if (Build.isSNAPSHOT) {
      val debugHostEnvVar = "TBE_DEBUG_HOST"
      System.getenv(debugHostEnvVar)?.nullIfBlank?.let { url ->
        Logger.error("Using TBE DEBUG MODE")
        return object : TbeMachineConfig {
          override val tbeServerUrl: String = url
          override val overriddenAuthorization: String? = null
          override val companyName: String = "TBE Debug"
          override val companyLogoUrl: String? = null
          override val browserUrl: String? = null
          override val clientKey: String? = null
          override val httpsTrustStore: List<X509Certificate> = emptyList()
          override val ideAnalytics: IdeAnalyticsConfig? = null
          override val additionalHeaders: Map<String, String> = emptyMap()
        }
      }
    }

    if (fileSystem.exists(adminConfigPath)) {
      Logger.info("Found an admin enterprise config at $adminConfigPath")

      // An admin file that exists but cannot be read yields null, and the caller then falls back
      // to the user config.
      if (!fileSystem.isReadable(adminConfigPath)) {
        Logger.warn("The admin enterprise config at $adminConfigPath is not user-readable, skipping")
        return null
      }

      if (fileSystem.isWritable(adminConfigPath)) {
        Logger.warn("The admin enterprise config at $adminConfigPath is user-writable")
      }

      val adminConfig = tryReadConfigFromFile(adminConfigPath)
      if (adminConfig != null) {
        Logger.info("Enabling the admin enterprise config at $adminConfigPath")
      }

      return adminConfig
    }

    return null
  }

  private fun tryReadUserConfig(): TbeMachineConfig? {
    if (fileSystem.exists(userConfigPath)) {
      Logger.info("Found a user enterprise config at $userConfigPath")

      if (!fileSystem.isReadable(userConfigPath)) {
        Logger.warn("The user enterprise config at $userConfigPath is not user-readable, skipping")
        return null
      }

      val userConfig = tryReadConfigFromFile(userConfigPath)
      if (userConfig != null) {
        Logger.info("Enabling the user enterprise config at $userConfigPath")
      }

      return userConfig
    }

    return null
  }

  @Suppress("TooGenericExceptionCaught")
  private fun tryReadConfigFromFile(path: Path): TbeMachineConfig? {
    return try {
      // The whole file is read into memory and parsed; any failure, from I/O or from the factory,
      // becomes null with a warning.
      fileSystem.source(path).buffer().use { source ->
        TbeMachineConfigFactory.fromConfigData(source.readByteArray())
      }
    } catch (e: Exception) {
      Logger.warn("Couldn't parse the enterprise config at $path")
      null
    }
  }

  override fun watchConfigFilesForChanges(filewatcher: FileSystemWatcher) {
    userConfigPath.parent?.let { filewatcher.addWatchRoot(it) }
    adminConfigPath.parent?.let { filewatcher.addWatchRoot(it) }

    coroutineScope.launch {
      // collectLatest cancels handling of an older event when a newer one arrives, so only the
      // most recent change is applied.
      filewatcher.events.filter { it.file == adminConfigPath || it.file == userConfigPath }
        .collectLatest { fileChangeEvent ->
          if (fileChangeEvent.file == adminConfigPath) {
            val newAdminConfig = tryReadAdminConfig()
            // When there was no admin config and there still is none, the value is left alone.
            // When an admin config was in use and is now gone, the value falls back to the user
            // file or to null.
            if (newAdminConfig != null || hasAdminLevelConfig) {
              _solidConfig.value = newAdminConfig ?: tryReadUserConfig()
            }
            hasAdminLevelConfig = newAdminConfig != null
          } else if (fileChangeEvent.file == userConfigPath) {
            // User file edits are ignored while an admin config is active.
            if (!hasAdminLevelConfig) {
              _solidConfig.value = tryReadUserConfig()
            }
          }
        }
    }
  }

  override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    if (hasAdminLevelConfig) {
      Logger.warn("Accepting a user enterprise config has no effect due to the presence of the admin config at $adminConfigPath")
      return
    }

    Logger.info("Accepted a new user enterprise config")
    // The in-memory config switches even if the save below is refused, so it can differ from what
    // is on disk until the next reload.
    _solidConfig.value = newConfig.config

    if (fileSystem.exists(userConfigPath) && !fileSystem.isWritable(userConfigPath)) {
      Logger.error("The user enterprise config file at $userConfigPath exists and is not writeable, can't save the config!")
      return
    }

    userConfigPath.parent?.let { fileSystem.createDirectories(it) }
    // The file is created or truncated and overwritten with the raw bytes from the link, not a
    // re-serialized config.
    fileSystem.sink(userConfigPath, false)
      .buffer()
      .use { it.write(newConfig.rawBytes) }
  }

  override suspend fun leaveOrganization() {
    if (hasAdminLevelConfig) {
      Logger.error("Cannot leave organization when using admin config from $adminConfigPath")
      return
    }
    Logger.info("Leaving organization ${solidConfig.value?.tbeServerUrl}")
    fileSystem.delete(userConfigPath)
    _solidConfig.value = null
  }

  override fun getConfigPath(): Path? {
    // Returns null whenever no config is loaded, even if a file exists but failed to parse.
    return solidConfig.value?.let {
      if (hasAdminLevelConfig) adminConfigPath else userConfigPath
    }
  }
}
