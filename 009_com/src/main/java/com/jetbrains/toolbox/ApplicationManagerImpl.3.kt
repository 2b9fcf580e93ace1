/*
 * Uninstalls, updates or skips the update of a locally installed application, found by its
 * application type and channel id. Each action first looks the application up and, if it is
 * missing, shows an error notification and returns. It then asks the pending-actions registry for
 * a slot for that channel and application before doing any work. A null slot means another action
 * is already running: uninstall then throws, while update only shows a notification.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import kotlin.io.use

class ApplicationManagerImpl(
        private val locals: LocalApplications,
        private val historyHolder: LocalApplicationsHistoryHolder,
        private val modelHolder: ModelHolder,
        private val notifications: Notifications,
        private val progressManager: ProgressManager,
        private val pending: ApplicationPendingActions,
        private val i18n: I18n
) : ApplicationManager, ProtocolHandler {



    /**
     * Uninstalls an existing application locally.
     * Shows an error if the requested application is not found. Throws [UninstallFailedException]
     * if another action is running for the same channel and application, or if the uninstall fails.
     *
     * @param applicationType The application type.
     * @param channelId The channel id.
     */
    override suspend fun uninstallApplication(applicationType: ApplicationType, channelId: String) {
        // Both the type and the channel id must match. Several local items can match, so the
        // history of the first item's channel picks the active one.
        val localItems = locals.localItems.value.filter { it.applicationType == applicationType && it.channelId == channelId }

        val item = if (localItems.isEmpty()) {
            // When no local item matches, the first matching detected item is used instead, so
            // applications that are only detected can still be removed.
            val fallbackItem =
                    locals.detectedItems.value.firstOrNull { it.applicationType == applicationType && it.channelId == channelId }

            if (fallbackItem == null) {
                notifications.showErrorMessage(i18n.tr("Application not found"))
                return
            }

            fallbackItem
        } else {
            val history = historyHolder.getHistory(localItems.first().channel)
            history.getActiveItem(localItems)
        }

        Logger.info("Action: Uninstall $item")

        // Returns null while another action holds this channel and application. A non-null
        // progress must be closed, which the finally block does.
        val actionProgress = pending.subscribe(
                item,
                trl("Uninstalling…"),
                ActionProgress.ProgressType.INDETERMINATE
        )

        if (actionProgress == null) {
            Logger.error("Failed to uninstall ${item.feedItem.presentableFullNameAndVersion}. Another action is running for the same channel and application.")
            notifications.showErrorMessage(
                    i18n.tr("Failed to remove {{appName}}", "appName" to item.feedItem.presentableFullNameAndVersion)
            )
            throw UninstallFailedException("Another action is running for the same channel and application.")
        }

        // Any Throwable from the uninstall is rethrown as UninstallFailedException, carrying its
        // message or "Uninstall failed" when the message is null. Callers therefore only ever get
        // that one exception type.
        try {
            doUninstallApplication(item, actionProgress)
        } catch (error: Throwable) {
            throw UninstallFailedException(error.message ?: "Uninstall failed")
        } finally {
            // Runs on both success and failure, so the local feed is refreshed from whatever state
            // the uninstall left before the progress is released.
            locals.updateLocalFeed()
            actionProgress.close()
        }
    }

    override suspend fun skipDefaultUpdateItem(applicationType: ApplicationType, channelId: String) {
        val local = modelHolder.model.value.findLocalEntry(applicationType, channelId)

        if (local == null) {
            notifications.showErrorMessage(i18n.tr("Application not found"))
            return
        }

        // Only the remote item of the default update is skipped. When there is no default update,
        // the call does nothing and shows no message.
        local.getDefaultUpdateItem()?.remoteItem?.let {
            skipUpdate(local, it)
        }
    }

    override suspend fun updateApplication(applicationType: ApplicationType, channelId: String) {
        // The update progress is created before the lookup, and use closes it on every path,
        // including the early returns.
        progressManager.createProgress(
                trl("Updating…"),
                ActionProgress.ProgressType.INDETERMINATE,
                true,
                1L
        ).use {
            val local = modelHolder.model.value.findLocalEntry(applicationType, channelId)

            if (local == null) {
                notifications.showErrorMessage(i18n.tr("Application not found"))
                return
            }

            Logger.info("Action: Update ${local.localItem}")

            val item = local.getDefaultUpdateItem(true)

            // A found application with no default update item is reported as a missing version,
            // not as a missing application.
            if (item == null) {
                notifications.showErrorMessage(i18n.tr("Requested application version not found"))
                return
            }

            // Unlike uninstall, this passes the already created progress into the registry, and a
            // busy slot only shows a notification instead of throwing.
            val actionProgress = pending.subscribe(local.localItem, it)

            if (actionProgress == null) {
                Logger.error("Failed to update ${item.remoteItem.presentableFullNameAndVersion}. Another action is running for the same channel and application.")
                notifications.showErrorMessage(
                        i18n.tr("Failed to update {{appName}}", "appName" to item.remoteItem.presentableFullNameAndVersion)
                )
            } else {
                updateApplication(local, item, actionProgress, false)
            }
        }
    }

}
