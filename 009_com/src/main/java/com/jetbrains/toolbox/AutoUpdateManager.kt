/*
 * Reacts to each application model emitted by the holder: it first updates the Toolbox app itself
 * when an update exists and automatic install is enabled, and otherwise starts background updates
 * for installed tools that have auto-update on. The init block collects the model flow with
 * collectLatest, but doAutoUpdate does not suspend and only launches jobs in this class's own
 * scope, so a newer model does not cancel updates already started. Each tool update runs in its
 * own coroutine, with its own progress entry and a pending-action lock for its channel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.tool.MigrationManager
import kotlin.coroutines.CoroutineContext
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class AutoUpdateManager(
    private val updateManager: UpdateManagerImpl,
    private val selfSettings: SettingsManager,
    private val applicationManager: ApplicationManagerImpl,
    private val progressManager: ProgressManager,
    private val pendingActions: ApplicationPendingActions,
    private val modelHolder: ApplicationManagerModelHolder,
    private val migrationManager: MigrationManager,
    override val coroutineContext: CoroutineContext,
    private val isUnrestrictedConnection: () -> Boolean
    ) : CoroutineScope {
    /**
     * Collection starts as soon as the instance is constructed, so the first model emission can
     * trigger updates right away.
     */
    init {
        launch {
            modelHolder.model.collectLatest { model -> doAutoUpdate(model) }
        }
    }

    private fun doAutoUpdate(model: ApplicationManagerModel) {
        // Any migration step other than Uninitialized skips both self-update and tool updates for
        // this model.
        if (migrationManager.state.value.status.step != MigrationManager.MigrationStep.Uninitialized) {
            Logger.info("Migration is running, skipping autoupdate")

            return
        }

        // Snapshot builds never check for a self-update and go straight to tool updates.
        if (!Build.isSNAPSHOT) {
            val updateInfo = updateManager.hasUpdate()

            if (updateInfo) {
                val automaticallyInstallUpdates = selfSettings.settings.value.update.installAutomatically

                // If an update exists but automatic install is off, control falls through to the
                // tool loop below.
                if (automaticallyInstallUpdates) {
                    launch {
                        updateManager.update(true)
                    }

                    // Returning here skips tool updates for this model, so they can only start on
                    // a later emission.
                    return
                }
            }
        }

        for (item in model.localEntries) {
            if (item.hasAutoUpdate()) {
                val nextItem = item.getDefaultUpdateItem()
                if (nextItem != null) {
                    val localItem = item.localItem
                    val presentableFullNameAndVersion = getPresentableFullNameAndVersion(localItem.feedItem)

                    launch {
                        Logger.info("Auto-updating $presentableFullNameAndVersion from ${localItem.channelId}")
                        // The progress is closed by use when the update returns or throws,
                        // including on the lock failure path.
                        progressManager.createProgress(
                            trl("Updating…"),
                            ActionProgress.ProgressType.INDETERMINATE,
                            true,
                            1L
                        ).use { progress ->
                            // null means another action already holds this channel and application
                            val lifetime = pendingActions.subscribe(localItem, progress)
                            // A refused lock only logs an error; this tool is not retried until
                            // the next model emission.
                            if (lifetime == null) {
                                Logger.error(
                                    "Failed to apply auto-update for $presentableFullNameAndVersion. Another action is running for the same channel and application."
                                )
                            } else {
                                applicationManager.updateApplication(
                                    item,
                                    nextItem,
                                    lifetime,
                                    isAutoUpdate = true,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}
