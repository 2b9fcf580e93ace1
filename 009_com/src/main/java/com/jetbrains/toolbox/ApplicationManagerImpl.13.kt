/*
 * Updates one locally installed application to a chosen install item, either in place when the
 * application type is unchanged or by migrating to a different application type. A migration
 * installs the new item, notifies activation handlers with the new install data, moves channel
 * settings from the old channel to the new one, uninstalls the old item, and puts the new entry at
 * the old entry's ordering position. Both paths share a finally block that refreshes the local
 * feed, closes the progress, and purges old versions once an item has been installed. Progress for
 * the migration path is reported through "started" and "finished" update-tool events.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.feed.maxApplicationMajorVersion
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlin.io.path.Path
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val locals: LocalApplications,
    private val settings: ChannelSettingsManager,
    private val settingsManager: SettingsManagerImpl,
    private val activationHandlers: ApplicationHandlers,
) : ApplicationManager, ProtocolHandler {

    /**
     * This method installs the specified version of an application. If this migrates from a superseded application, the corresponding item will be removed.
     */
    internal suspend fun updateApplication(
        local: ApplicationManagerModelLocalEntry,
        installItem: InstallItem,
        lifetime: ActionProgress,
        isAutoUpdate: Boolean,
        isUpdateAll: Boolean
    ) {
        // Set only once an install or update call returns, so the finally block purges old
        // versions only when something was actually installed; a failure in a later migration step
        // still leaves it set.
        var item : LocalFeedItem? = null
        try {
            try {
                Logger.debug("Installing $installItem")
                // Same type means an ordinary version update; any other type takes the migration
                // path below.
                if (installItem.remoteItem.applicationType == local.applicationType) {
                    item = doUpdateApplication(local, installItem, lifetime, isAutoUpdate)
                } else {
                    // The started event, and the failure events in the catch block, use the old
                    // application type as the tool id, while the success event uses the new type.
                    logUpdateTool(
                        "started", // status
                        lifetime.id, // progressId
                        local.localItem.applicationType, // toolId
                        local.rootItem.build, // currentBuild
                        installItem.remoteItem.build, // newBuild
                        isUpdateAll = isUpdateAll,
                        isAutoUpdate = isAutoUpdate
                    )

                    // We need to get the order index under the current type
                    val order = settingsManager.settings.value
                        .getOrderingIndex(local.applicationType, local.channelId)

                    // The result is stored in the outer variable before the remaining steps run,
                    // so it stays visible to the finally block even if one of those steps throws.
                    item = doInstallItem(installItem, lifetime, true)
                    // The lambda copies the current receiver, replacing its fields with the new
                    // item's values; installDir keeps the receiver's value when the new item has
                    // none, and launch on login is always turned off.
                    activationHandlers.notifyApplicationAndSuspend {
                        copy(
                            installDir = item.installDir ?: installDir,
                            metadata = item.metadata,
                            applicationType = item.applicationType,
                            version = item.version,
                            build = item.build,
                            updateToken = item.updateToken,
                            installPath = Path(item.installPath),
                            launchOnLoginEnabled = false
                        )
                    }
                    // Copy the channel settings
                    val originalChannelSettings =
                        settings.loadChannelSettings(local.channel)
                    // Saved settings of the old channel carry over to the new channel; when there
                    // are none, the new channel is initialised from the maximum major version and
                    // the global update-all-automatically setting.
                    if (originalChannelSettings != null) {
                        Logger.info("Copying channel settings to superseded application")
                        settings.saveChannelSettings(item.channel, originalChannelSettings)
                    } else {
                        initChannelSettings(item, getMaxApplicationMajorVersion(), settingsManager.settings.value.tools.updateAllAutomatically)
                    }

                    // Delete the settings for the superseded channel
                    runCatching {
                        // Wrapped in runCatching, so a failure here is only logged and the
                        // migration goes on to uninstall the old item.
                        settings.removeSettings(local.channel)
                    }.onFailure {
                        Logger.warn(it)
                    }
                    // Remove superseded application
                    doUninstallApplication(local.localItem, lifetime, true)

                    // Set order of the old one in the new channel
                    settingsManager.settings.update {
                        // The ordering index was read before the old item was uninstalled, so the
                        // new entry takes the old one's place. With order 2 and five local
                        // entries, it is inserted at index 2; with order 7 and five entries, it is
                        // appended at the end.
                        val idAndChannel = ApplicationIdAndChannel(item.applicationType, item.channelId)
                        it.copy(
                            ordering = it.ordering.copy(local = it.ordering.local.toMutableList()
                                .apply {
                                    if (size >= order) {
                                        add(order, idAndChannel)
                                    } else {
                                        add(idAndChannel)
                                    }
                                }.toList())
                        )
                    }

                    logUpdateTool(
                        "finished", // status
                        lifetime.id, // progressId
                        installItem.remoteItem.applicationType, // toolId
                        local.rootItem.build, // currentBuild
                        installItem.remoteItem.build, // newBuild
                        "succeeded", // result
                        isUpdateAll = isUpdateAll,
                        isAutoUpdate = isAutoUpdate
                    )
                }
            } catch (e: Throwable) {
                // Only a migration to a different application type logs a failure outcome, as
                // "cancelled" if the progress was canceled and "failed" otherwise. The exception
                // is rethrown afterwards.
                if (installItem.remoteItem.applicationType != local.applicationType) {
                    if (!lifetime.state.value.isCanceled) {
                        logUpdateTool(
                            "finished", // status
                            lifetime.id, // progressId
                            local.localItem.applicationType, // toolId
                            local.rootItem.build, // currentBuild
                            installItem.remoteItem.build, // newBuild
                            "failed", // result
                            isUpdateAll = isUpdateAll,
                            isAutoUpdate = isAutoUpdate
                        )
                    } else {
                        logUpdateTool(
                            "finished", // status
                            lifetime.id, // progressId
                            local.localItem.applicationType, // toolId
                            local.rootItem.build, // currentBuild
                            installItem.remoteItem.build, // newBuild
                            "cancelled", // result
                            isUpdateAll = isUpdateAll,
                            isAutoUpdate = isAutoUpdate
                        )
                    }
                }
                // Rethrown after logging, so the caller still sees the failure or cancellation;
                // the finally block runs before it propagates.
                throw e
            }
        } finally {
            // Runs after success, failure and cancellation alike, so the local feed is refreshed
            // and the progress is closed in every case.
            locals.updateLocalFeed()
            lifetime.close()
            // Remove superseded versions
            if (item != null) {
                purgeOldVersions(true)
            }
        }
    }
}
