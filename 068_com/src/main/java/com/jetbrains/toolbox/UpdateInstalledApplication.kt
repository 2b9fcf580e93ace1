/*
 * Updates one installed application. The entry's detected flag picks the update path, and in every
 * outcome the local feed is refreshed and the sub-progress is then closed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

object UpdateInstalledApplication {
    suspend fun invoke(local: ApplicationManagerModelLocalEntry,
                       manager: ApplicationManagerImpl, update: InstallItem,
                       subLifetime: ActionProgress) {
        try {
            // Detected entries are updated against their root item's current build, while the
            // others go through the entry-based update.
            if (local.isDetected) {
                manager.doUpdateLocalApplication(update, subLifetime,
                                                 local.rootItem.build, true)
            }
            else {
                manager.doUpdateApplication(local, update, subLifetime, false,
                                            true)
            }
        }
        finally {
            manager.locals.updateLocalFeed()
            subLifetime.close()
        }
    }
}
