/*
 * Turns local application entries into IDE notifications sent on the producer channel. An entry
 * with a default update item gets update notices for its installed items; otherwise installed
 * items other than the entry's local item get restart notices. Nothing is sent while the update
 * manager reports an update running.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import kotlinx.coroutines.channels.ProducerScope

private suspend fun ProducerScope<IdeNotification>.collectUpdateEntries(localEntries: List<ApplicationManagerModelLocalEntry>, notifier: IntelliJUpdateNotifier) {
    val isRunningEAP = IntelliJUpdateNotifier.applicationManagerImpls()
    // A failure while reading the update status counts as no update running.
    val updateRunning = runCatching { notifier.updateManager.status.value.updateRunning }.getOrElse { false }
    if (updateRunning) {
        return
    }

    localEntries.forEach entries@{ entry ->
        val localModelItem = entry.localItem
        if (localModelItem.isDetected || entry.rootItem.intelliJPlatform == null) {
            return@entries
        }
        // An entry with an action in progress is skipped only when isRunningEAP is null.
        if (notifier.pendingActions.isUnderProgress(localModelItem) != null) {
            if (isRunningEAP == null) {
                return@entries
            }
        }

        val updateLocalModelItem = entry.getDefaultUpdateItem()
        if (updateLocalModelItem != null) {
            for (installedLocalItem in entry.installedItems) {
                send(IdeUpdateAvailableNotification(notifier.applicationManager, installedLocalItem, updateLocalModelItem, notifier.statisticsManager))
                // When isRunningEAP is set, only the first installed item gets an update notice.
                if (isRunningEAP != null) {
                    break
                }
            }
        } else {
            entry.installedItems.forEach installed@{ installedLocalItem ->
                if (installedLocalItem == localModelItem) {
                    return@installed
                }
                send(
                    IdeRestartAvailableNotification(
                        notifier.applicationManager,
                        installedLocalItem,
                        localModelItem.feedItem,
                        notifier.statisticsManager
                    )
                )
                if (isRunningEAP != null) {
                    // This plain return leaves collectUpdateEntries itself, not just this entry,
                    // so no later entries are processed.
                    return;
                }
            }
        }
    }
}
