/*
 * Builds the update-available and restart-available notifications for installed IntelliJ-platform
 * IDEs. getAvailableNotifications filters the local entries and, for each entry that passes,
 * either emits an update notification for every installed item or hands the entry to
 * getRestartNotification. Restart notifications carry an enterprise payload from
 * LegacyEnterpriseNotificationManager, looked up with the lastModified of the item's parsed local
 * address, plus legacy update info taken from the latest item's feed item.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.intellij.notifications.Update
import com.jetbrains.toolbox.enterprise.LegacyEnterpriseNotificationManager
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import com.jetbrains.toolbox.manager.UpdateManager

/**
 *   Obtains a list of notifications to be shown for installed IDEs
 *   (restart, updateAvailable).
 *
 */
internal class IdeNotificationsProvider(
    private val pendingActions: ApplicationPendingActions,
    private val updateManager: UpdateManager,
    private val legacyEnterpriseNotificationManager: LegacyEnterpriseNotificationManager,
    private val intellijAddressParser: IntellijAddressParser
) {
    fun getAvailableNotifications(localEntries: List<ApplicationManagerModelLocalEntry>): List<IdeNotification> {
        val result = mutableListOf<IdeNotification>()

        // If reading the update status throws, it is treated as no update running, so
        // notifications are still computed.
        val updateRunning = try {
            updateManager.status.value.updateRunning
        } catch (e: Throwable) {
            false
        }

        // Not show IDE Notifications while update running
        if (updateRunning) {
            // The list is still empty here, so the caller gets no notifications at all while an
            // update runs.
            return result
        }

        localEntries.forEach { localEntry ->
            val localItem = localEntry.localItem
            // continue if product is detected
            if (localItem.isDetected) return@forEach
            // continue if product is not IntelliJ Platform Based
            if (localEntry.rootItem.intelliJPlatform == null) return@forEach
            // continue if product is under some pending action
            if (pendingActions.isUnderProgress(localItem) != null) return@forEach
            // product wants to be updated
            val updateItem = localEntry.getDefaultUpdateItem()
            // If the entry has a default update item, every installed item of that entry gets an
            // update notification pointing to the same feed item.
            if (updateItem != null) {
                localEntry.installedItems.forEach {
                    result.add(
                        IdeUpdateAvailableNotification(
                            intellijLocalItem = it,
                            updateFeedItem = updateItem
                        )
                    )
                }
                // This skips restart notifications for the entry, so an entry yields update
                // notifications or restart notifications, never both.
                return@forEach
            }
            // or non-latest version has a pending update
            result.addAll(getRestartNotification(localEntry))
        }

        return result
    }

    /**
     * Example: with installed items A (the latest localItem), B and C, B and C always get restart
     * notifications that use A's feed item. A gets one only when an enterprise payload exists for
     * its parsed address.
     */
    private fun getRestartNotification(localEntry: ApplicationManagerModelLocalEntry): List<IdeRestartAvailableNotification> {
        val latestItem = localEntry.localItem
        val installedItems = localEntry.installedItems
        val result = mutableListOf<IdeRestartAvailableNotification>()

        // The latest item is excluded by equality, and the feed item is read from the latest item
        // rather than from the older one.
        installedItems.filter { it != latestItem }.forEach {
            val feedItem = latestItem.feedItem
            // non-latest IDE has pending update
            result.add(
                IdeRestartAvailableNotification(
                    intellijLocalItem = it,
                    updateFeedItem = feedItem,
                    notificationPayload = NotificationPayload(
                        enterpriseNotificationPayload = intellijAddressParser.parseIntelliJLocalAddress(it)?.let { address ->
                            legacyEnterpriseNotificationManager.getCurrentNotificationPayload(address.lastModified, it)
                        },
                        legacyUpdateInfo = Update(feedItem.build, feedItem.version, null)
                    )
                )
            )
        }

        // This yields null if the address can't be parsed or the manager returns no payload, and
        // then nothing is added for the latest item.
        intellijAddressParser.parseIntelliJLocalAddress(latestItem)?.let { address ->
            legacyEnterpriseNotificationManager.getCurrentNotificationPayload(address.lastModified, latestItem)
        }?.also {
            result.add(
                IdeRestartAvailableNotification(
                    intellijLocalItem = latestItem,
                    updateFeedItem = latestItem.feedItem,
                    notificationPayload = NotificationPayload(it, null)
                )
            )
        }

        // Older items come first and the latest item, if present, comes last.
        return result
    }
}
