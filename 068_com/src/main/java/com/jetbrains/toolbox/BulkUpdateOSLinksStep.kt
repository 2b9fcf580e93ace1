/*
 * Bulk link step: passes entry and progress unchanged to onApplicationRefresh.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationHandler.bulkUpdateOSLinksStep(applicationEntry: LocalFeedItem, progress: ActionProgress): Unit {
    onApplicationRefresh(applicationEntry, progress)
}
