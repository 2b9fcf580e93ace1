/*
 * Keeps the marketplace plugin list and the pending updates for installed plugins in the entity
 * store and exposes them as ordered state flows. refreshAvailablePlugins and refreshUpdates each
 * fetch through the fetcher, then write the result with replaceAll inside change, and the
 * query-backed flows re-emit from those entities. refresh runs both concurrently and returns when
 * both are done. Each refresh raises its own loading flag while it runs, and isLoading reports
 * true while either flag is set. A failed fetch, unless it comes from cancellation, is logged,
 * shown as a notification and stored as an empty list, so earlier entries are cleared rather than
 * kept.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.platform.plugins.InstalledPluginEntity
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginDescriptionEntity
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.PluginKind
import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicyProvider
import com.jetbrains.toolbox.platform.plugins.aggregatedPluginPreventionPolicy
import com.jetbrains.toolbox.platform.plugins.preventsAll
import com.jetbrains.toolbox.platform.plugins.readable
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Category for the error notification raised by showPluginUpdatesError.
 */
private val marketplaceNotificationCategory = NotificationCategory("marketplace", trl("Marketplace"))

class MarketplacePluginsProvider(
    outerScope: CoroutineScope,
    private val policyProvider: PluginPreventionPolicyProvider,
    private val settingsManager: SettingsManager,
    private val marketplacePluginFetcher: MarketplacePluginFetcher,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Built from the outer context plus the dispatcher (IO by default), so the state flows and
    // fetches run on that dispatcher and share the outer context's Job, if it has one.
    private val scope: CoroutineScope = CoroutineScope(outerScope.coroutineContext + dispatcher)

    // The query re-evaluates as the entities it reads change. Entities are sorted by their stored
    // order to restore fetch order; for example, orders 2, 0, 1 come out as 0, 1, 2. Plugins the
    // aggregated policy prevents are then hidden. The flow starts eagerly with an empty list.
    val availablePlugins: StateFlow<List<MarketplacePlugin>> = query {
        val policy = aggregatedPluginPreventionPolicy()
        MarketplacePluginEntity.all()
            .map { entity -> entity.order to entity }
            .toList()
            .sortedBy { (order, _) -> order }
            .asSequence()
            .map { (_, entity) -> entity.plugin }
            .filterNot { plugin -> policy.prevents(plugin) }
            .toList()
    }.asValuesFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Same ordering as availablePlugins but with no policy filter here, because refreshUpdates
    // filters before it stores anything.
    val pluginUpdates: StateFlow<List<MarketplacePluginUpdate>> = query {
        MarketplacePluginUpdateEntity.all()
            .map { entity -> entity.order to entity }
            .toList()
            .sortedBy { (order, _) -> order }
            .asSequence()
            .map { (_, entity) -> entity.update }
            .toList()
    }.asValuesFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())

    // One flag per refresh, so that when both run at once, the first to finish does not clear
    // isLoading while the other is still working.
    private val availableLoading = MutableStateFlow(false)
    private val updatesLoading = MutableStateFlow(false)

    // Lazily started, so it reports false until the first subscriber arrives and starts the
    // combination.
    val isLoading: StateFlow<Boolean> = availableLoading.combine(updatesLoading) { a, u -> a || u }
        .stateIn(scope, SharingStarted.Lazily, false)

    /**
     * If [Build.allowChangingFeedSource] is `false`, then we always use [MarketplaceInstance.PROD].
     *
     * Otherwise, this is the instance whose moniker matches the internal `pluginsSource` setting,
     * falling back to [MarketplaceInstance.PROD].
     */
    fun currentMarketplaceInstance(): MarketplaceInstance {
        val pluginsSource = settingsManager.settings.value.internal.pluginsSource
        return if (Build.allowChangingFeedSource) {
            // An unmatched moniker yields PROD, as does any setting when changing the feed source
            // is not allowed.
            MarketplaceInstance.values.find { it.moniker == pluginsSource } ?: MarketplaceInstance.PROD
        } else {
            MarketplaceInstance.PROD
        }
    }

    /**
     * Fetches available plugins from the marketplace and stores them, together with their descriptions.
     * Nothing is fetched when the policy prevents all Remote Development plugins.
     */
    internal suspend fun refreshAvailablePlugins() {
        // The policy is read once, so a policy change during the fetch does not affect this run.
        val policy = policyProvider.policy.value

        // Set just before the try, so the finally below resets it on success, on failure and on
        // cancellation.
        availableLoading.value = true
        try {
            val visiblePlugins = if (policy.preventsAll(PluginKind.RemoteDevelopment)) {
                Logger.warn("availablePlugins: Policy prevents Remote Development plugins -> skipping plugins check")
                emptyList()
            } else {
                val marketplaceInstance = currentMarketplaceInstance()

                Logger.debug { "availablePlugins: Going to get new plugins from marketplace: ${marketplaceInstance.url}" }

                // A fetch error becomes an empty list, which the change below then stores,
                // clearing the previously stored plugins.
                val allPlugins = try {
                    marketplacePluginFetcher.fetchPlugins(marketplaceInstance, scope).plugins
                } catch (ex: Exception) {
                    // Throws CancellationException if this coroutine was cancelled, so a cancelled
                    // refresh is not reported or logged as a failed fetch.
                    currentCoroutineContext().ensureActive()
                    Logger.warn(ex, "availablePlugins: Failed to get new plugins from marketplace: ${marketplaceInstance.url}")
                    showPluginUpdatesError(ex)
                    emptyList()
                }

                Logger.debug { "availablePlugins: Finished getting new plugins from marketplace: ${allPlugins.map { p -> p.readable }}" }
                allPlugins
            }

            // The plugin list and its descriptions are written in one change. When the policy
            // prevented everything, visiblePlugins is empty and the stored plugins are cleared.
            change {
                MarketplacePluginEntity.replaceAll(visiblePlugins)
                visiblePlugins.forEach { plugin ->
                    PluginDescriptionEntity.upsert(plugin.xmlId.id, plugin.description)
                }
            }
        } finally {
            availableLoading.value = false
        }
    }

    // Reads whatever description refreshAvailablePlugins or upsertDescription stored last for this
    // id. The result is null when none has been stored.
    fun descriptionOf(pluginId: PluginId): PluginDescription? {
        return PluginDescriptionEntity.find(pluginId.id)?.description
    }

    suspend fun upsertDescription(pluginId: PluginId, description: PluginDescription) {
        // Uses the provider's context minus its Job, so the write runs on the provider's
        // dispatcher but as a child of the caller's coroutine. Cancelling the caller cancels it;
        // cancelling the provider scope alone does not.
        withContext(scope.coroutineContext.minusKey(Job)) {
            change {
                PluginDescriptionEntity.upsert(pluginId.id, description)
            }
        }
    }

    /**
     * Fetches updates for the installed, non-builtin plugins from the marketplace and stores those
     * newer than the installed versions.
     * Nothing is fetched when the policy prevents all Remote Development plugins.
     */
    internal suspend fun refreshUpdates() {
        // The policy is read once here, as in refreshAvailablePlugins.
        val policy = policyProvider.policy.value

        updatesLoading.value = true
        try {
            val pluginUpdatesFromMarketplace = if (policy.preventsAll(PluginKind.RemoteDevelopment)) {
                Logger.warn("pluginUpdates: Policy prevents Remote Development plugins -> skipping update check")
                emptyList()
            } else {
                // This map is keyed by plugin id. It decides which ids are sent in the request and
                // supplies the installed versions that each returned update is compared against.
                val alreadyInstalledPluginsSnapshot = InstalledPluginEntity.installedById()
                // Only plugins that are neither builtin nor prevented by the policy are sent to
                // the marketplace.
                val marketplacePluginsIds = alreadyInstalledPluginsSnapshot
                    .filterValues { plugin -> !plugin.builtin && !policy.prevents(plugin) }
                    .map { (id, _) -> id }

                // No request is made when nothing qualifies, and the empty result still clears any
                // stored updates.
                if (marketplacePluginsIds.isEmpty()) {
                    Logger.debug("pluginUpdates: No plugins installed from marketplace, skipping update check")
                    emptyList()
                } else {
                    val marketplaceInstance = currentMarketplaceInstance()
                    Logger.debug { "pluginUpdates: Going to get new updates from marketplace: ${marketplaceInstance.url}" }

                    try {
                        // Exceptions thrown while the request runs or while replies are mapped
                        // land in the outer catch, and the whole batch is dropped. The only
                        // exceptions handled per update are those from the version comparison.
                        val pluginsResult = marketplacePluginFetcher.fetchUpdates(marketplaceInstance, marketplacePluginsIds).updates
                        val fetchedPlugins = pluginsResult.mapNotNull { pluginUpdateFromMarketplaceDto ->
                            val pluginId = pluginUpdateFromMarketplaceDto.xmlId

                            // Updates whose xmlId is not in the snapshot are skipped with a
                            // warning.
                            val installedPlugin = alreadyInstalledPluginsSnapshot[pluginId]
                            if (installedPlugin == null) {
                                Logger.warn(
                                    "pluginUpdates: Plugin ${pluginUpdateFromMarketplaceDto.pluginId} is not installed, however an update for it was returned by marketplace -> skipping the update"
                                )
                                return@mapNotNull null
                            }

                            val pluginUpdateFromMarketplace = pluginUpdateFromMarketplaceDto.toUpdate()

                            try {
                                // An update is kept only when it is strictly greater. For example,
                                // installed 1.2.3 against marketplace 1.2.3 gives greater ==
                                // false, and the update is dropped.
                                val greater = BuildNumber(pluginUpdateFromMarketplace.version) > installedPlugin.version
                                if (!greater) {
                                    Logger.debug(
                                        "pluginUpdates: Plugin update (${pluginUpdateFromMarketplace.readable}) is filtered out because already installed version is newer (${installedPlugin.readable})"
                                    )
                                    return@mapNotNull null
                                }

                                pluginUpdateFromMarketplace
                            } catch (ex: Exception) {
                                // If building or comparing the version throws, the update is kept
                                // rather than hidden.
                                Logger.warn(
                                    ex,
                                    "pluginUpdates: Failed to compare versions for plugin ${pluginUpdateFromMarketplaceDto.pluginId}: ${installedPlugin.version} vs ${pluginUpdateFromMarketplaceDto.version} -> returning the update anyway"
                                )
                                pluginUpdateFromMarketplace
                            }
                        }

                        Logger.debug { "pluginUpdates: Finished getting new updates from marketplace: ${fetchedPlugins.map { p -> p.readable }}" }
                        fetchedPlugins
                    } catch (ex: Exception) {
                        // As in refreshAvailablePlugins, cancellation is rethrown instead of being
                        // shown as an error.
                        currentCoroutineContext().ensureActive()
                        Logger.warn(ex, "pluginUpdates: Failed to get new updates from marketplace: ${marketplaceInstance.url}")
                        showPluginUpdatesError(ex)
                        emptyList()
                    }
                }
            }

            // Replaces the whole stored set; pluginUpdates re-sorts it by the index that
            // replaceAll assigns.
            change {
                MarketplacePluginUpdateEntity.replaceAll(pluginUpdatesFromMarketplace)
            }
        } finally {
            updatesLoading.value = false
        }
    }

    // Both refreshes are children of this coroutineScope, so refresh returns only after both
    // finish. An exception escaping either one cancels the other.
    suspend fun refresh() {
        coroutineScope {
            launch { refreshAvailablePlugins() }
            launch { refreshUpdates() }
        }
    }

    // Opens its own change to add a short error notification. The exception's message, when
    // present, becomes the description after passing through notr.
    private suspend fun showPluginUpdatesError(e: Exception) {
        change {
            showNotification(
                category = marketplaceNotificationCategory,
                title = trl("Failed to fetch plugin updates"),
                severity = NotificationSeverity.Error,
                icon = NotificationIcon.error,
                description = e.message?.notr(),
                duration = NotificationDuration.Short,
            )
        }
    }
}
