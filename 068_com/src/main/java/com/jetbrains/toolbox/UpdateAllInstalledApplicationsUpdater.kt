/*
 * Updates one installed application during an update-all run, taking the local-update path for
 * detected installs and the regular path otherwise. The finally block refreshes the local feed and
 * closes the per-application progress even when the update throws.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

private class UpdateAllInstalledApplicationsUpdater(
    private val local: ApplicationManagerModelLocalEntry,
    private val manager: ApplicationManagerImpl,
    private val update: InstallItem,
    private val subLifetime: ActionProgress,
) {
    suspend operator fun invoke() {
            var item: LocalFeedItem? = null
            try {
                if (local.isDetected()) {
                    item = manager.doUpdateLocalApplication(update, subLifetime, local.rootItem.build, true)
                } else {
                    item = manager.doUpdateApplication(local, update, subLifetime, false, true)
                }
            } finally {
                manager.locals.updateLocalFeed()
                subLifetime.close()
                // item stays null if either update call threw, so no update event is emitted in
                // that case.
                item?.let { manager.emitOnApplicationUpdated(it) }
            }
        }
}
