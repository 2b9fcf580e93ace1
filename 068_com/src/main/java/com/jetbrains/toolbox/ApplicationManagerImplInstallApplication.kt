/*
 * Marks a remote application entry as installed by passing its root item's application type and
 * launch date, with Installed freshness, to the storage manager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.tools.model.Freshness

suspend fun ApplicationManagerImpl.installApplicationRemote(remote: ApplicationManagerModelRemoteEntry) {
    val localEntry = remote.rootItem
    storageManager.setToolFreshness(localEntry.applicationType, localEntry.launchDate, Freshness.Installed)
}
