/*
 * Builds the application manager model by merging local installed, detected and installing feed
 * items with remote feed items and patches. buildModel runs a fixed series of passes over two
 * shared mutable lists, one of local entries and one of remote entries, and each pass reads state
 * that earlier passes wrote. Local entries are collected first, then given settings, history and a
 * settings model. Remote items are then merged into existing local or remote entries, patch graphs
 * and open items are attached, and both lists are sorted. Cancellation is checked between passes.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ApplicationHistory
import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalChannelProvider
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.settings.SettingsModelSectionProvider
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.qualityOrder
import com.jetbrains.toolbox.feed.logic.compareRemoteFeedItemByNameAndVersion
import com.jetbrains.toolbox.feed.logic.versionOrder
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.resharper.ReSharperHelper
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import org.tinylog.kotlin.Logger

class ApplicationManagerModelBuilder(
    private val settingsManager: SettingsManager,
    private val channelSettings: ChannelSettingsManagerBase,
    private val historyHolder: LocalApplicationsHistoryHolder,
    private val localChannelProvider: LocalChannelProvider,
    private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
    private val reSharperHelper: ReSharperHelper?
) {
    /**
     * Installed items are scanned before detected ones, so a detected item can see whether a
     * non-detected entry of its type already exists.
     */
    suspend fun buildModel(
        remoteFeed: List<RemoteFeedItem>,
        remotePatches: List<RemotePatchItem>,
        localInstallingItems: List<LocalFeedItem>,
        localInstalledFeed: List<LocalFeedItem>,
        localDetectedFeed: List<LocalFeedItem>,
        fullLocalDetectedFeed: List<LocalFeedItem>
    ): ApplicationManagerModel {
        val myInstalledEntries = mutableListOf<ApplicationManagerModelLocalEntry>()
        val myRemoteEntries = mutableListOf<ApplicationManagerModelRemoteEntry>()
        scanInstalledApps(localInstalledFeed, myInstalledEntries)
        // ensureActive throws if the coroutine was cancelled, so work stops between passes and a
        // partly built model is never returned.
        coroutineContext.ensureActive()
        scanInstalledApps(localDetectedFeed, myInstalledEntries)
        coroutineContext.ensureActive()
        scanInstallingApps(localInstallingItems, myInstalledEntries)
        coroutineContext.ensureActive()
        // Must run before setSettingsModel, which reads the isInstalling flag set here.
        loadLocalSettingsAndHistory(myInstalledEntries)
        coroutineContext.ensureActive()
        setSettingsModel(myInstalledEntries)
        coroutineContext.ensureActive()
        // Runs after all local entries exist, so remote items are offered to local entries before
        // any new remote entry is created.
        scanRemoteItems(remoteFeed, myInstalledEntries, myRemoteEntries)
        coroutineContext.ensureActive()
        resolvePatches(localInstalledFeed, remotePatches, myInstalledEntries)
        coroutineContext.ensureActive()
        setOpenItems(fullLocalDetectedFeed, myInstalledEntries)
        coroutineContext.ensureActive()
        finalizeLocals(myInstalledEntries)
        coroutineContext.ensureActive()
        finalizeRemotes(myRemoteEntries)
        coroutineContext.ensureActive()
        return ApplicationManagerModel(
            myInstalledEntries,
            myRemoteEntries)
    }

    private fun setOpenItems(
        localDetectedFeed: List<LocalFeedItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>
    ) {
        installedEntries.forEach {
            val openItems = mutableListOf<LocalFeedItem>()

            // If the helper is null or returns null, nothing is added and the list stays empty.
            reSharperHelper?.getOpenFeedItems(localDetectedFeed, it)?.let { openItems.addAll(it) }

            if (openItems.isEmpty()) {
                // This fallback gives every entry at least one open item.
                openItems.add(it.getLocalItem())
            }

            it.setOpenItems(openItems)
        }
    }

    private fun resolvePatches(
        localItems: List<LocalFeedItem>,
        patches: List<RemotePatchItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>
    ) {
        installedEntries.forEach {
            // Each entry gets its own graph built from the full local and patch lists; the lists
            // are not filtered per entry.
            it.setPatches(
                ApplicationPackagePatchesGraph(
                    localItems,
                    patches
                )
            )
        }
    }

    private fun scanRemoteItems(
        remoteFeed: List<RemoteFeedItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>,
        remoteEntries: MutableList<ApplicationManagerModelRemoteEntry>
    ) {
        // Keys are application type plus quality order and version order, so only the first remote
        // item per key after sorting is considered; later items with the same key are dropped.
        val appToVersion = mutableSetOf<Pair<ApplicationType, Pair<Long, Long>>>()
        remoteFeed.sortedWith(compareRemoteFeedItemByNameAndVersion).forEach { remoteItem ->
            remoteItem.expires?.let {
                // The expiry value is converted to an instant in the system default time zone; an
                // item whose expiry is already past is skipped.
                if (it.toInstant(TimeZone.currentSystemDefault()) < Clock.System.now()) {
                    // Returning from the lambda acts like continue for this item.
                    return@forEach
                }
            }

            val filterKey = Pair(
                remoteItem.applicationType,
                Pair(
                    remoteItem.qualityOrder(),
                    remoteItem.versionOrder()
                )
            )

            if (appToVersion.contains(filterKey).not()) {
                appToVersion.add(filterKey)

                var accepted = false
                installedEntries.forEach {
                    // The call comes before the OR, so every entry is offered the item even after
                    // one accepts it, and one item may join several entries.
                    accepted = it.includeRemoteItem(remoteItem) || accepted
                }

                remoteEntries.forEach {
                    accepted = it.includeRemoteItem(remoteItem) || accepted
                }

                if (accepted.not()) {
                    // An item that no entry claims starts a new remote entry, which later items
                    // can then join.
                    remoteEntries.add(ApplicationManagerModelRemoteEntry(remoteItem))
                }
            }
        }

        // Remote entries are sorted here, before the reinstall lookup below; finalizeRemotes sorts
        // them again at the end.
        remoteEntries.forEach { it.sortItems() }

        installedEntries.forEach { local ->
            remoteEntries.forEach { remote ->
                if (remote.applicationType == local.applicationType) {
                    // Only detected local entries get a reinstall candidate, looked up by the
                    // build of their root item.
                    if (local.isDetected()) {
                        remote.findReinstallItem(local.getRootItem().build)?.apply {
                            local.addReinstallItem(this)
                        }
                    }

                    // Every remote entry of the same type marks the local build, whether or not
                    // the local entry is detected.
                    remote.markInstalledBuild(local.getLocalItem().build)
                }
            }
        }
    }

    private fun setSettingsModel(installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        installedEntries.forEach {
            // Only entries that are neither detected nor installing get a settings model.
            if (it.isDetected().not() && it.isInstalling.not()) {
                val channel = it.getChannel()
                val settingsModel = ToolSettingsModel()
                settingsModelSectionProviders.forEach { generator ->
                    runCatching {
                        // A failing provider is logged and skipped; the other providers still run,
                        // and the partly filled model is still set.
                        generator.generateModelSettingsSection(it.getLocalItem(), settingsModel, installedEntries)
                    }.onFailure { error ->
                        Logger.error("Unable to generate settings model ${generator} for ${channel}: ${error.message}")
                    }
                }

                it.setSettingsModel(settingsModel)
            }
        }
    }

    private fun loadLocalSettingsAndHistory(installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        installedEntries.forEach {
            val channel = it.getChannel()
            Logger.info("Detected channel $channel total installed items: ${it.getInstalledItems().size}")
            it.isInstalling = localChannelProvider.isInstalling(channel)
            // When nothing is loaded, default settings are used, with an update filter built for
            // the entry's application type.
            val channelSettingsJson = getChannelSettings(it) ?: ChannelSettings(UpdateFilter(it.applicationType))
            val history: ApplicationHistory = historyHolder.getHistory(channel)
            // The root feed item is set from history before the settings and history are loaded.
            it.setRootFeedItem(history)
            it.loadSettings(channelSettingsJson)
            it.loadHistory(history)
        }
    }

    /**
     * Detected entries skip loading and return null, so they always get the default settings.
     */
    private fun getChannelSettings(it: ApplicationManagerModelLocalEntry): ChannelSettings? {
        val channel = it.getChannel()
        return if (it.isDetected().not()) {
            runCatching {
                // runBlocking blocks the calling thread until the suspend load finishes, because
                // this function is not suspend.
                runBlocking {
                    channelSettings.loadChannelSettings(it.getChannel())
                }
            }.getOrElse { e ->
                Logger.error(e, "Failed to load setting for $channel. ${e.message}. Fallback to default")
                null
            }
        } else null
    }

    private fun finalizeLocals(installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        installedEntries.forEach {
            it.sortItems()
        }

        // Items inside each entry are sorted first, then the entries themselves are ordered with
        // compareForFeed.
        installedEntries.sortWith(ApplicationManagerModelLocalEntry.compareForFeed)
    }

    private fun finalizeRemotes(remoteEntries: MutableList<ApplicationManagerModelRemoteEntry>) {
        remoteEntries.forEach {
            it.sortItems()
        }

        remoteEntries.sortWith(ApplicationManagerModelRemoteEntry.compareForFeed)
    }

    private fun scanInstalledApps(
        localFeed: List<LocalFeedItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>
    ) {
        localFeed.forEach { localFeedItem ->
            val appType = localFeedItem.applicationType
            var accepted = false
            var installedEntryExists = false
            installedEntries.forEach {
                // The same non-short-circuit pattern as for remote items: every entry is offered
                // the local item.
                accepted = it.includeLocalItem(localFeedItem) || accepted
                // This records whether a non-detected entry of the same application type already
                // exists.
                installedEntryExists = (it.applicationType == appType && !it.isDetected()) || installedEntryExists
            }

            if (accepted.not()) {
                installedEntries.add(ApplicationManagerModelLocalEntry(localFeedItem).apply {
                    index = settingsManager.settings.value.getOrderingIndex(appType, localFeedItem.channelId)
                    // For example, if an installed entry of some type already exists and a
                    // detected item of that type is not accepted, the new detected entry gets
                    // promoteUninstall set to true.
                    promoteUninstall = installedEntryExists && localFeedItem.isDetected
                })
            }
        }
    }

    private fun scanInstallingApps(
        installing: List<LocalFeedItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>
    ) {
        // Installing items are never merged. Each one adds a new entry with its ordering index,
        // and promoteUninstall is left unset.
        installing.forEach { localFeedItem ->
            installedEntries.add(ApplicationManagerModelLocalEntry(localFeedItem).apply {
                index = settingsManager.settings.value.getOrderingIndex(localFeedItem.applicationType, localFeedItem.channelId)
            })
        }
    }
}
