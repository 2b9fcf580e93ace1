/*
 * Reads and writes enterprise machine config files: an admin file that is only read, and a user
 * file that can be read, replaced and deleted. Both reads go through readConfig. It returns null
 * when the file is missing, unreadable or unparsable. Otherwise it pairs the parsed
 * TbeMachineConfig with hooks decoded separately from the same bytes. In snapshot builds, a
 * non-blank TBE_DEBUG_HOST environment variable replaces the admin file with an in-memory config.
 * Saving writes a temporary file and moves it over the user file, after warning if the existing
 * file declares hooks that the save drops.
 */
package com.jetbrains.toolbox.enterprise.machineConfig

import com.jetbrains.app.os.Os
import com.jetbrains.tbe.config.machine.IdeAnalyticsConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.io.FilePermissions
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.enterprise.EnterpriseHooks
import java.security.cert.X509Certificate
import kotlinx.datetime.Instant
import kotlin.uuid.Uuid
import okio.FileSystem
import okio.Path
import okio.buffer
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * All file access goes through the injected FileSystem and FilePermissions, so the two paths
 * resolve against whatever filesystem is passed in.
 */
@VisibleForTesting
internal class EnterpriseMachineConfigStorage(
  val adminConfigPath: Path,
  val userConfigPath: Path,

  private val fileSystem: FileSystem,
  private val filePermissions: FilePermissions,
) {

  fun readAdminConfig(): EnterpriseMachineConfigRead? {
    if (Build.isSNAPSHOT) {
      // A blank value counts as unset, so reading falls through to the admin file.
      System.getenv("TBE_DEBUG_HOST")?.nullIfBlank?.let { debugHost ->
        Logger.error("Using TBE DEBUG MODE")
        // Minimal config pointing at the debug host, used instead of the admin config file
        val debugConfig = object : TbeMachineConfig {
          override val tbeServerUrl: String = debugHost
          override val companyName: String = "TBE Debug"
          override val companyLogoUrl: String? = null
          override val overriddenAuthorization: String? = null
          override val expiresAt: Instant? = null
          override val httpsTrustStore: List<X509Certificate> = emptyList()
          override val browserUrl: String? = null
          override val additionalHeaders: Map<String, String> = emptyMap()
          override val ideAnalytics: IdeAnalyticsConfig? = null
          override val organizationSignatureManifest: String? = null
        }
        // The debug config carries no hooks.
        return EnterpriseMachineConfigRead(
          debugConfig,
          hooks = EnterpriseHooks.EMPTY,
        )
      }
    }

    val result = readConfig(adminConfigPath)
    // Writability is checked only when a config was actually read, so a missing admin file logs
    // nothing, and a writable one is still returned.
    val isWritable = result != null && filePermissions.isWritable(adminConfigPath)

    if (isWritable) {
      Logger.warn("The admin enterprise config at $adminConfigPath is user-writable")
    }
    return result;
  }

  fun readUserConfig(): EnterpriseMachineConfigRead? {
    return readConfig(userConfigPath)
  }

  fun saveUserConfig(config: TbeMachineConfig) {
    try {
      // Saving goes ahead when the file is absent or writable; a read-only existing file is left
      // unchanged and only logged.
      if (!fileSystem.exists(userConfigPath) || filePermissions.isWritable(userConfigPath)) {
        // readExistingHooks turns a missing or unreadable file into EMPTY, so in those cases no
        // warning is logged.
        if (readExistingHooks(userConfigPath) != EnterpriseHooks.EMPTY) {
          // The TBE machine config model does not carry hooks, so persisting a new config would
          // silently drop any hooks configured in the file we overwrite.
          Logger.warn(
            "The user enterprise config at $userConfigPath declares hooks. Saving the config " +
              "removes them, because the TBE machine config model does not carry them. Declare the " +
              "hooks in the admin config to keep them."
          )
        }
        // No matter what, new config gets saved in the userConfigPath location.

        // Data is written in a temp file first. It is later copied to the final destination.
        // This is done to allow using atomic move.
        val tempPath = userConfigPath.parent?.let { parentFolder ->
          parentFolder.resolve(Uuid.random().toString())
        } ?: run {
          // Without a parent folder, the temp file is named like the target inside a fresh random
          // folder under the Toolbox cache, for example <cache>/<uuid>/<name>; with a parent, the
          // temp file is a sibling named by a random UUID.
          StandardPaths.toolboxCacheLocation.resolve(Uuid.random().toString()).resolve(userConfigPath.name)
        }

        // Needed mainly for the cache case, whose random folder does not exist yet.
        tempPath.parent?.let { folder ->
          fileSystem.createDirectories(folder)
        }

        // Only the TBE machine config is serialized, which is why hooks from an earlier file are
        // lost.
        fileSystem.sink(tempPath).buffer().use { source ->
          source.write(TbeMachineConfigFactory.toConfigData(config))
        }

        if (Os.isWindows) {
          // On Windows the existing file is removed before the move.
          fileSystem.delete(userConfigPath)
        }

        // The destination folder may not exist yet when the temp file was placed in the cache.
        userConfigPath.parent?.let { parentFolder ->
          fileSystem.createDirectories(parentFolder)
        }

        fileSystem.safeAtomicMove(tempPath, userConfigPath)

        // Only the cache case created a separate random folder, which is empty after the move and
        // is deleted; in the sibling case this folder is the destination folder and must stay.
        if (tempPath.parent != userConfigPath.parent) {
          tempPath.parent?.let {
            fileSystem.delete(it)
          }
        }

        Logger.info("The user enterprise config has been successfully saved at $userConfigPath")
      }
      else {
        Logger.error("The user enterprise config file at $userConfigPath exists and is not writeable, can't save the config!")
      }
    }
    catch (e: Exception) {
      // Any failure during the save, including the write or the move, is logged and not rethrown.
      Logger.error(e, "The user enterprise config can't be saved at $userConfigPath")
    }
  }

  fun removeUserConfig() {
    try {
      fileSystem.delete(userConfigPath)
    }
    catch (e: Exception) {
      // Failures are logged and not rethrown.
      Logger.error(e, "The user enterprise config can't be removed at $userConfigPath")
    }
  }

  /**
   * The inner try separates parse failures from I/O failures in the log, and both return null; a
   * hooks failure never fails the read, because readHooks falls back to EMPTY.
   */
  private fun readConfig(path: Path): EnterpriseMachineConfigRead? {
    try {
      if (!fileSystem.exists(path)) return null

      if (!filePermissions.isReadable(path)) {
        Logger.warn("The enterprise config at $path is not user-readable, skipping")
        return null
      }

      fileSystem.source(path).buffer().use { source ->
        val sourceBytes = source.readByteArray()
        return try {
          EnterpriseMachineConfigRead(
            machineConfig = TbeMachineConfigFactory.fromConfigData(sourceBytes),
            hooks = readHooks(sourceBytes, path),
          )
        }
        catch (e: Exception) {
          Logger.warn(e, "Couldn't parse the enterprise config at $path")
          return null
        }
      }
    }
    catch (e: Exception) {
      Logger.warn(e, "Couldn't read the enterprise config at $path")
      return null
    }
  }

  /**
   * Gives EMPTY for a missing file and for any read error, so the caller only has to compare with
   * EMPTY.
   */
  private fun readExistingHooks(path: Path): EnterpriseHooks {
    return try {
      if (fileSystem.exists(path)) {
        fileSystem.source(path).buffer().use { readHooks(it.readByteArray(), path) }
      }
      else {
        EnterpriseHooks.EMPTY
      }
    }
    catch (e: Exception) {
      Logger.warn(e, "Couldn't read the hooks of the enterprise config at $path")
      EnterpriseHooks.EMPTY
    }
  }

  private fun readHooks(bytes: ByteArray, path: Path): EnterpriseHooks {
    return try {
      // The same bytes are decoded a second time as JSON into EnterpriseHooksSlice, and only its
      // hooks are kept.
      jsonx.decodeFromString<EnterpriseHooksSlice>(bytes.decodeToString()).hooks
    }
    catch (e: Exception) {
      Logger.warn(e, "Couldn't parse the hooks of the enterprise config at $path")
      EnterpriseHooks.EMPTY
    }
  }
}
