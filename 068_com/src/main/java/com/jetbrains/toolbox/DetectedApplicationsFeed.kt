/*
 * Picks the scanner for the host operating system, passes it the remote feed's items, and returns
 * the local items it detects; other platforms get an empty list.
 */
package com.jetbrains.toolbox

open class DetectedApplicationsFeed(private val remoteApplications: RemoteApplicationsAccess) {

    open fun detectedItems(locals: LocalChannelProvider): List<LocalFeedItem> {
        // Read before the platform check, so the remote feed is fetched even when no scanner runs.
        val remote = remoteApplications.getRemoteFeed().value.items

        return when {
            OS.isWindows() -> DetectedApplicationsScannerWindows(locals).start(remote)
            OS.isMac() -> DetectedApplicationsScannerMac(locals).start(remote)
            OS.isLinux() -> DetectedApplicationsScannerLinux(locals).start(remote)
            else -> emptyList()
        }
    }
}
