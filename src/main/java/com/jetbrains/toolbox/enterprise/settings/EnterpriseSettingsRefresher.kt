/*
 * Fetches enterprise tool options for the locally installed tools and applies them in a fixed
 * order: a Toolbox version compatibility check, reconfiguration of local tools, installation of
 * auto-installed tools, then Toolbox settings. A single suspend entry point drives all the
 * injected collaborators. An atomic flag lets only one refresh run at a time, and overlapping
 * calls return at once instead of waiting.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.EnterpriseToolboxVersionController
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import org.tinylog.kotlin.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class EnterpriseSettingsRefresher(
    private val toolManager: ToolManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    private val enterpriseToolboxSupportedVersionProvider: EnterpriseToolboxSupportedVersionProvider,
    private val enterpriseToolboxVersionController: EnterpriseToolboxVersionController,
    private val enterpriseToolboxSettingsManager: EnterpriseToolboxSettingsManager,
    private val enterpriseToolSettingsConfiguratorFactory: EnterpriseToolSettingsConfiguratorFactory,
    private val enterpriseToolInstaller: EnterpriseToolInstaller,
) {
    /**
     * Set to true only by a winning compareAndSet and cleared in finally, so a refresh that fails
     * or is cancelled does not block later ones.
     */
    private val isRefreshing = AtomicBoolean(false)

    suspend fun refreshSettings() {
        // When two coroutines call at once, only one moves the flag from false to true; the other
        // logs and returns without doing any work.
        if (!isRefreshing.compareAndSet(false, true)) {
            Logger.debug("Skipped refreshing TBE tools settings as there is an ongoing refresh operation")
            return
        }
        try {
            // Model entries for which the conversion yields null are dropped.
            val localTools = toolManager.model.value.values.mapNotNull { it.toToolInstanceOrNull() }
            Logger.info("Starting refreshing TBE tools settings for the following tools ${localTools.map { it.channel.displayNameWithVersion(it.tool) }}")
            val localToolBuilds = localTools.map { AppTypeAndBuild(it.tool.toolId, it.tool.buildNumber) }
            val toolOptionsResult = enterpriseToolOptionsProvider.getToolOptions(localToolBuilds)
            val tbeMinimumSupportedVersion =
                enterpriseToolboxSupportedVersionProvider.getMinimumSupportedVersion()
            // Toolbox's own options are keyed by its application id and the running build number,
            // so they are looked up apart from the tool entries.
            val tbeToolboxOption = toolOptionsResult?.toolOptions?.get(
                AppTypeAndBuild(WellKnownApplications.toolbox, Build.buildNumber)
            )
            // This runs even when the options result is null, and the notification restriction is
            // then passed as null.
            if (tbeMinimumSupportedVersion != null) {
                val tbeNotificationRestriction = tbeToolboxOption?.notifications?.ideExpiration
                enterpriseToolboxVersionController.ensureVersionCompatibility(
                    tbeMinimumSupportedVersion,
                    tbeNotificationRestriction
                )
            }
            // Returning here still runs the finally block, which clears the flag.
            if (toolOptionsResult == null) {
                Logger.warn("Unable to refresh TBE tool settings due to null options")
                return
            }

            // Throws if the coroutine was cancelled, so no settings are applied after
            // cancellation.
            coroutineContext.ensureActive()
            // Reconfiguration is skipped when there are no local tools or no options.
            if (localTools.isNotEmpty() && toolOptionsResult.toolOptions.isNotEmpty()) {
                Logger.info("Applying configurator with the following options ${toolOptionsResult.toolOptions}")
                val configurator = enterpriseToolSettingsConfiguratorFactory
                    .createToolSettingsConfigurator(toolOptionsResult.toolOptions)
                toolManager.reconfigureAll(configurator)
            }
            if (toolOptionsResult.autoInstalledTools.isNotEmpty()) {
                Logger.info("Trying to install following tools if applicable ${toolOptionsResult.autoInstalledTools}")
                enterpriseToolInstaller.installAutoInstalledTools(toolOptionsResult.autoInstalledTools)
            }
            // Applied last, and only when the options contain an entry for this Toolbox build that
            // carries settings.
            tbeToolboxOption?.toolboxSettings?.let {
                Logger.info("Applying the following Toolbox settings $it")
                enterpriseToolboxSettingsManager.applySettings(it)
            }
        } finally {
            isRefreshing.set(false)
            Logger.info("Finished refreshing TBE tools settings")
        }
    }
}
