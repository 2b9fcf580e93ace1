/*
 * Sends the OsIntegrationUpdate value to this downloader's update function.
 */
package com.jetbrains.toolbox

internal suspend fun Downloader.osIntegration() {
    update(OsIntegrationUpdate)
}
