/*
 * Installs a remote feed item by passing its application type and build to installApplication, the
 * same call the grid item path makes.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.manager.ApplicationManager

private suspend fun ApplicationManager.installAvailableVersion(availableVersion: RemoteFeedItem) {
    installApplication(
        availableVersion.applicationType,
        availableVersion.build
    )
}
