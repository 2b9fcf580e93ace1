/*
 * Keeps the stored onboarding state in step with the enterprise login and clears enterprise
 * settings from installed tools. Construction launches three coroutines in the given scope: an
 * account refresher and a license-limit watcher, both handed this instance, and a collector that
 * waits for the account to load. After that, the collector reacts to each debounced pair of
 * enterprise config and active account by resetting or completing the technical onboarding held by
 * StorageManager. reconfigureTools walks the ToolManager model and hands every tool carrying
 * enterprise or frontend enterprise extensions to removeLeftoverEnterpriseChannelExtension, with
 * the matching modifier and configurator.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.settings.AbstractEnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The modifiers and configurators come in two pairs, plain and frontend, and reconfigureTools
 * always passes the members of one pair together.
 */
class EnterpriseOnAuthStateChangeSetup(
    applicationsRefresher: ApplicationsRefresher,
    enterpriseConfigManager: EnterpriseConfigManager,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseToolTerminatorFactory: EnterpriseToolTerminatorFactory,
    private val toolManager: ToolManager,
    private val enterpriseToolConfigurator: ToolReconfigurator,
    private val frontendEnterpriseToolConfigurator: ToolReconfigurator,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val frontendEnterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val enterpriseToolboxSettingsManager: EnterpriseToolboxSettingsManager,
    enterpriseCaches: List<EnterpriseCacheManager<*>>,
    enterprisePluginSubscriptionsCleaner: EnterprisePluginSubscriptionsCleaner,
    enterpriseLicenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
    toolboxVersionUpdateDialogPresenter: ToolboxVersionUpdateDialogPresenter,
    storageManager: StorageManager,
    coroutineScope: CoroutineScope,
) {
    init {
        // Both helper coroutines receive this instance as onAuthStateChangeSetup and run
        // concurrently with the collector launched below.
        coroutineScope.launch(
            block = EnterpriseAccountRefresher(
                applicationsRefresher = applicationsRefresher,
                enterpriseConfigManager = enterpriseConfigManager,
                enterpriseAccountProvider = enterpriseAccountProvider,
                onAuthStateChangeSetup = this,
            )
        )
        coroutineScope.launch(
            block = EnterpriseLicenseLimitWatcher(
                enterpriseConfigManager = enterpriseConfigManager,
                onAuthStateChangeSetup = this,
                enterpriseLicenseLimitStatusManager = enterpriseLicenseLimitStatusManager,
                toolboxVersionUpdateDialogPresenter = toolboxVersionUpdateDialogPresenter,
                enterpriseCacheManagers = enterpriseCaches,
                enterprisePluginSubscriptionsCleaner = enterprisePluginSubscriptionsCleaner,
            )
        )

        coroutineScope.launch {
            // Waiting here means the first combined value reflects the loaded account, not
            // whatever activeAccount holds before loading completes.
            enterpriseAccountProvider.accountLoaded.await()

            // combine emits on a change to either flow once both have a value; the anonymous
            // object only bundles the two values for the collector below.
            val authStateChanges = enterpriseConfigManager.config.combine(enterpriseAccountProvider.activeAccount) { enterpriseConfig, activeAccount ->
                object {
                    val config = enterpriseConfig
                    val account = activeAccount
                }
            }

            // Bursts of changes within 100 ms collapse to the last one, and collectLatest cancels
            // an unfinished run when a newer pair arrives.
            authStateChanges.debounce(100.milliseconds).collectLatest {
                // Admin-level configs always require a valid login; others only when the setting asks for it
                val blockTBAWhenReLoginRequired = if (!it.config.isAdminLevelConfig() || it.config.isOverriddenAuth()) {
                    // A missing settings object or unset flag yields false, so login is not
                    // enforced.
                    enterpriseToolboxSettingsManager.settings.value?.blockTbaWhenReLoginRequired?.value ?: false
                } else {
                    true
                }
                if (blockTBAWhenReLoginRequired) {
                    // Example: blocking is required and the account has expired, so onboarding
                    // goes back to state 1 with technical onboarding unfinished, and the return
                    // skips the completion step below.
                    if (it.account == null || it.account.expired) {
                        storageManager.storage.update { oldValue ->
                            oldValue.copy(
                                onboarding = oldValue.onboarding.copy(
                                    state = 1,
                                    isTechnicalOnboardingFinished = false
                                )
                            )
                        }
                        return@collectLatest
                    }
                }
                // Reached when login is not enforced or the account is valid. The finished check
                // avoids a redundant storage write. With no account and no enforcement, nothing
                // changes.
                if (it.account != null && !it.account.expired && !storageManager.storage.value.onboarding.isTechnicalOnboardingFinished) {
                    storageManager.storage.update { oldValue ->
                        oldValue.copy(onboarding = oldValue.onboarding.copy(state = 1, isTechnicalOnboardingFinished = true))
                    }
                }
            }
        }
    }

    private fun reconfigureTools(cancelPendingConfiguration: Boolean) {
        // mapNotNull drops channels whose state does not convert to a ToolInstance, keeping each
        // remaining one paired with its ChannelId.
        val installedTools = toolManager.model.value.mapNotNull { (channelId, state) ->
            state.toToolInstanceOrNull()?.let { channelId to it }
        }

        // A tool qualifies through either its channel's enterprise extension or the tool's own
        // enterprise extension.
        val toolsWithEnterpriseExtension = installedTools.filter { (_, toolInstance) ->
            enterpriseChannelExtensionModifier.enterprise(toolInstance.channel) != null || toolInstance.tool.getEnterpriseExtension() != null
        }

        toolsWithEnterpriseExtension.forEach { (channelId, toolInstance) ->
            removeLeftoverEnterpriseChannelExtension(
                cancelPendingConfiguration,
                toolInstance,
                channelId,
                enterpriseChannelExtensionModifier,
                enterpriseToolConfigurator
            )
        }

        // A tool that also has a frontend extension is in both lists, so it is processed twice,
        // once per modifier and configurator pair.
        val toolsWithFrontendEnterpriseExtension = installedTools.filter { (_, toolInstance) ->
            frontendEnterpriseChannelExtensionModifier.enterprise(toolInstance.channel) != null
        }

        toolsWithFrontendEnterpriseExtension.forEach { (channelId, toolInstance) ->
            removeLeftoverEnterpriseChannelExtension(
                cancelPendingConfiguration,
                toolInstance,
                channelId,
                frontendEnterpriseChannelExtensionModifier,
                frontendEnterpriseToolConfigurator
            )
        }
    }

    /**
     * Works in three stages: strip the tool-level extension if it has a notification; return if
     * the channel has no extension for this modifier; otherwise either drop an empty extension
     * from the channel settings or schedule a reconfiguration with the tool closed.
     */
    private fun removeLeftoverEnterpriseChannelExtension(
        cancelPendingConfiguration: Boolean,
        toolInstance: ToolInstance,
        channelId: ChannelId,
        enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
        enterpriseToolConfigurator: ToolReconfigurator
    ) {
        val channelName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)
        val toolExtension = toolInstance.tool.getEnterpriseExtension()
        // Only a tool extension with a notification triggers removal, and then every
        // EnterpriseToolExtension in the list is filtered out, not just the one found.
        if (toolExtension?.notification != null) {
            Logger.info("Removing EnterpriseToolExtension extension for $channelName")
            toolManager.changeToolInstance(channelId) { prevInstance ->
                prevInstance.copy(tool = prevInstance.tool.copy(extensions = prevInstance.tool.extensions.filterNot { extension ->
                    extension is EnterpriseToolExtension
                }))
            }
        }

        // The channel is read from the ToolInstance captured before the tool change above, so the
        // earlier update does not affect this lookup.
        val channelExtension = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel) ?: return
        // An extension holding no VM options or plugin lists carries nothing to undo in the tool,
        // so removing it from the channel settings is enough.
        if (channelExtension.isEmpty()) {
            Logger.info("Removing EnterpriseChannelExtension extension for $channelName")
            toolManager.changeChannelSettings(channelId) {
                enterpriseChannelExtensionModifier.withoutExtension(toolInstance.channel)
            }
        } else {
            // A pending configuration is cancelled only when the caller asks for it and the
            // channel's current state is ConfigurationPending; a missing state entry skips
            // cancellation.
            if (cancelPendingConfiguration) {
                val channelState = toolManager.channelState[channelId]
                if (channelState?.value is ChannelState.ConfigurationPending) {
                    Logger.info("Cancelling pending configuration for $channelName")
                    toolManager.cancel(channelId)
                }
            }
            Logger.info("Scheduling enterprise settings cleaning for $channelName")
            // The terminator is built for the Clearing update kind and passed as
            // closeBeforeAction, so reconfigureClosed runs the configurator as the intent after
            // the tool is closed.
            val closeFactory =
                enterpriseToolTerminatorFactory.createToolTerminator(EnterpriseToolUpdates.Clearing)
            toolManager.reconfigureClosed(
                channelId,
                closeBeforeAction = closeFactory,
                intent = enterpriseToolConfigurator
            )
        }
    }

    /**
     * True only when all four collections are empty; a null VM option or plugin list counts as
     * empty, while the installed plugin list is checked directly.
     */
    private fun AbstractEnterpriseChannelExtension.isEmpty(): Boolean {
        return enterpriseVmOptions.isNullOrEmpty() && enterpriseDisabledPlugins.isNullOrEmpty() && enterpriseNotDisabledPlugins.isNullOrEmpty() && enterpriseInstalledPlugins.isEmpty()
    }
}
