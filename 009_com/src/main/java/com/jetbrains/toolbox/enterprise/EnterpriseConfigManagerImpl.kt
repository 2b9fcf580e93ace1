/*
 * Loads the enterprise machine config once at construction and publishes it through a state flow.
 * It prefers an admin-wide file, or in snapshot builds a debug host from TBE_DEBUG_HOST, over the
 * per-user file. Certificates are passed to the certificate manager before the flow value changes,
 * both when a config is set and when it is cleared. A user config can later be accepted from a
 * link or dropped by leaving the organization. Both actions are refused when an admin config was
 * found at startup, because that flag is fixed in init.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.network.CertificateManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

internal class EnterpriseConfigManagerImpl(
    private val certificateManager: CertificateManager,
    internal val userConfigPath: File = StandardPaths.appLocalDataLocationFile / "enterprise-config.json",
    override val coroutineContext: CoroutineContext
) : EnterpriseConfigManager {
    /**
     * The admin file has the same name as the user file but sits under the system-wide app data
     * directory, and this class only reads it.
     */
    private val adminConfigPath = StandardPaths.systemAppDataFile / "enterprise-config.json"

    /**
     * If there is admin-level config (in a config file or as debug settings), it takes priority.
     * In that case the user cannot accept a user-level config (see [acceptConfigFromLink]).
     */
    override val hasAdminLevelConfig: Boolean

    private val _solidConfig: MutableStateFlow<TbeMachineConfig?>
    override val solidConfig: StateFlow<TbeMachineConfig?>
        get() = _solidConfig.asStateFlow()

    init {
        // Try reading the config from the given file locations.
        // If a config is found, remember whether it was admin-level.
        val (adminConfig, userConfig) = run {
            // if the admin config exists, don't try reading the user config
            val adminConfig = tryReadAdminConfig()
            // A user file on disk is ignored entirely when an admin config exists, so the two are
            // never merged.
            val userConfig = if (adminConfig == null) tryReadUserConfig() else null
            adminConfig to userConfig
        }
        val config = adminConfig ?: userConfig
        _solidConfig = MutableStateFlow(config)
        // A debug-host config also counts as admin-level here, so later accept and leave calls are
        // rejected in that mode too.
        hasAdminLevelConfig = (adminConfig != null)

        // Update certificates to match the discovered config, if any.
        if (config != null) {
            // Blocks the constructing thread until certificates match the discovered config, so
            // both are in place when the constructor returns.
            runBlocking {
                certificateManager.addEnterpriseCertificates(config)
            }
        }
    }

    private fun tryReadAdminConfig(): TbeMachineConfig? {
        // The debug override applies only to snapshot builds with a non-blank variable, and it
        // yields a config holding just the server URL without reading any file.
        if (Build.isSNAPSHOT) {
            System.getenv("TBE_DEBUG_HOST")?.takeIf { it.isNotBlank() }?.let { host ->
                Logger.error("Using TBE DEBUG MODE")
                // Debug config pointing at the given host
                return object : TbeMachineConfig {
                    override val tbeServerUrl = host
                }
            }
        }
        if (!adminConfigPath.exists()) return null
        Logger.info("Found an admin enterprise config at $adminConfigPath")
        // A missing or unreadable admin file returns null, so init falls through to reading the
        // user config.
        if (!adminConfigPath.canRead()) {
            Logger.warn("The admin enterprise config at $adminConfigPath is not user-readable, skipping")
            return null
        }
        // A user-writable admin file is still used; the only effect is a warning.
        if (adminConfigPath.canWrite()) {
            Logger.warn("The admin enterprise config at $adminConfigPath is user-writable")
        }
        return tryReadConfigFromFile(adminConfigPath)?.also {
            Logger.info("Enabling the admin enterprise config at $adminConfigPath")
        }
    }

    private fun tryReadUserConfig(): TbeMachineConfig? {
        if (!userConfigPath.exists()) return null
        Logger.info("Found a user enterprise config at $userConfigPath")
        if (!userConfigPath.canRead()) {
            Logger.warn("The user enterprise config at $userConfigPath is not user-readable, skipping")
            return null
        }
        return tryReadConfigFromFile(userConfigPath)?.also {
            Logger.info("Enabling the user enterprise config at $userConfigPath")
        }
    }

    private fun tryReadConfigFromFile(file: File): TbeMachineConfig? {
        // Any exception from parsing is caught and logged, so a malformed file behaves like an
        // absent one and startup continues.
        return try {
            TbeMachineConfigFactory.fromConfigLocation(file.toPath())
        } catch (e: Exception) {
            Logger.warn("Couldn't parse the enterprise config at $file")
            null
        }
    }

    override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
        if (hasAdminLevelConfig) {
            Logger.warn("Accepting a user enterprise config has no effect due to the presence of the admin config at $adminConfigPath")
            return
        }

        Logger.info("Accepted a new user enterprise config")
        // Certificates and the flow value change before any save is attempted, so the new config
        // takes effect for this session even when it cannot be persisted.
        certificateManager.addEnterpriseCertificates(newConfig.config)
        _solidConfig.value = newConfig.config

        // Only an existing read-only file blocks saving; a missing file does not stop the save
        // attempt.
        if (userConfigPath.exists() && !userConfigPath.canWrite()) {
            Logger.error("The user enterprise config file at $userConfigPath exists and is not writeable, can't save the config!")
            return
        }

        // wait until the config has been saved to disk
        val job = launch(Dispatchers.IO) {
            saveAcceptedConfig(newConfig)
        }

        // The save runs on the IO dispatcher in this manager's own coroutine context, and join
        // suspends the caller until it finishes.
        job.join()
    }

    override suspend fun leaveOrganization() {
        if (hasAdminLevelConfig) {
            Logger.error("Cannot leave organization when using admin config from $adminConfigPath")
            return
        }
        Logger.info("Leaving organization ${solidConfig.value?.tbeServerUrl}")
        // With the user file gone, the next startup finds no user config and starts with a null
        // config.
        userConfigPath.delete()
        certificateManager.addEnterpriseCertificates(null)
        _solidConfig.value = null
    }

    override val configFile: File?
        get() = solidConfig.value?.let {
            // Chosen by the startup flag, so in debug-host mode this is the admin path whether or
            // not that file exists.
            if (hasAdminLevelConfig) adminConfigPath else userConfigPath
        }

    /**
     * Same file as configFile, converted to an okio Path, and null under the same conditions.
     */
    override val configPath: Path?
        get() = configFile?.toOkioPath()
}
