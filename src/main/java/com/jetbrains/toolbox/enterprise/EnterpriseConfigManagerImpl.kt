package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRead
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Holds the active enterprise config. An admin-level config always wins over a user-level one.
 */
@VisibleForTesting
internal class EnterpriseConfigManagerImpl(
    private val enterpriseMachineConfigStorage: EnterpriseMachineConfigStorage,
    private val coroutineScope: CoroutineScope,
) : EnterpriseConfigManager {

    // The admin config takes precedence over the user config
    private val _config = MutableStateFlow(
        tryReadAdminConfig()?.let {
            // The user file is read only when the admin read returns null. The true flag marks the
            // config as admin-level.
            EnterpriseConfig(it.machineConfig, true, enterpriseMachineConfigStorage.adminConfigPath, it.hooks)
        } ?: tryReadUserConfig()?.let {
            EnterpriseConfig(it.machineConfig, false, enterpriseMachineConfigStorage.userConfigPath, it.hooks)
        }
    )

    override val config = _config.asStateFlow()

    private fun tryReadAdminConfig(): EnterpriseMachineConfigRead? {
        val config = enterpriseMachineConfigStorage.readAdminConfig()
        if (config != null) {
            Logger.info("Enabling the admin enterprise config at ${enterpriseMachineConfigStorage.adminConfigPath}")
        }
        return config
    }

    private fun tryReadUserConfig(): EnterpriseMachineConfigRead? {
        val config = enterpriseMachineConfigStorage.readUserConfig()
        if (config != null) {
            Logger.info("Enabling the user enterprise config at ${enterpriseMachineConfigStorage.userConfigPath}")
        }
        return config
    }

    /**
     * Watches the admin and user configuration files and updates the configuration state on changes.
     * If the admin configuration file is successfully read, the state is updated with the new admin configuration.
     * If the admin configuration was previously set but the file is now unreadable, the user configuration (or null) is used.
     * User configuration events are ignored if the current configuration originates from the admin level.
     * Otherwise, the state is either updated with the new user configuration or reset to null if unreadable.
     */
    override fun watchConfigFilesForChanges(filewatcher: FileSystemWatcher) {
        val userConfigPath = enterpriseMachineConfigStorage.userConfigPath
        val adminConfigPath = enterpriseMachineConfigStorage.adminConfigPath
        filewatcher.watch(userConfigPath, adminConfigPath)
        coroutineScope.launch {
            // Only events for the two watched paths reach the handler.
            filewatcher.events
                .filter { event ->
                    event.file == adminConfigPath || event.file == userConfigPath
                }.collect { event: FileSystemWatcher.Event ->
                    val oldConfig = _config.value
                    if (event.file == adminConfigPath) {
                        val adminConfig = tryReadAdminConfig()
                        if (adminConfig != null) {
                            // A readable admin file replaces whatever config was active, including
                            // a user config.
                            _config.value =
                                EnterpriseConfig(adminConfig.machineConfig, true, adminConfigPath, adminConfig.hooks)
                        } else if (oldConfig.isAdminLevelConfig()) {
                            // the admin config was being used, but is now unreadable: fall back to the user config
                            _config.value = tryReadUserConfig()?.let {
                                EnterpriseConfig(it.machineConfig, false, userConfigPath, it.hooks)
                            }
                        }
                    } else if (event.file == userConfigPath) {
                        // User events are ignored while an admin-level config is active, so a user
                        // file cannot override it.
                        if (!oldConfig.isAdminLevelConfig()) {
                            // we only update the config if the admin config isn't being used
                            tryReadUserConfig()?.let {
                                _config.value = EnterpriseConfig(it.machineConfig, false, userConfigPath, it.hooks)
                            } ?: run {
                                // An unreadable user file clears the state instead of keeping the
                                // last good config.
                                _config.value = null
                            }
                        }
                    }
                }
        }
    }

    /**
     * Accepts a new user-level enterprise config and updates the manager's state.
     *
     * A user-level enterprise config is accepted only if
     * an admin-level config is not currently active.
     * If accepted, the config is stored and the internal state is updated to reflect the new configuration.
     * @param newConfig The new user-level enterprise config
     */
    override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
        val oldConfig = _config.value

        // Admin-level configs are never replaced from a link. Nothing is saved in that case.
        if (oldConfig.isAdminLevelConfig()) {
            Logger.warn("Accepting a user enterprise config has no effect due to the presence of the admin config at ${oldConfig?.configPath}")
            return
        }

        Logger.info("Accepted a new user enterprise config")
        // Observers see the new config before it is saved. This config carries no hooks, unlike
        // configs read from the file.
        _config.value = EnterpriseConfig(
            newConfig.config,
            false,
            enterpriseMachineConfigStorage.userConfigPath
        )
        enterpriseMachineConfigStorage.saveUserConfig(newConfig.config)
    }

    /**
     * Leaves the current enterprise organization.
     *
     * This operation is only permitted if the current enterprise config was
     * not set via admin-level configuration. If an admin-level configuration
     * is present, the operation is aborted.
     *
     * Upon success, the stored user-level enterprise config is removed, and the
     * internal state is updated to indicate that no enterprise config is in use.
     */
    override suspend fun leaveOrganization() {
        val oldConfig = _config.value
        if (oldConfig.isAdminLevelConfig()) {
            // The admin config stays active and nothing is removed.
            Logger.error("Cannot leave organization when using admin config from ${oldConfig?.configPath}")
        } else {
            Logger.info("Leaving organization ${config.value?.machineConfig?.tbeServerUrl}")
            // The stored file is removed before the state is cleared.
            enterpriseMachineConfigStorage.removeUserConfig()
            _config.value = null
        }
    }
}
