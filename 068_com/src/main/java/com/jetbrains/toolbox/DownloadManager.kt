/*
 * Declares the contract for a download directory, tracked download progress, and creating download
 * sessions.
 */
package com.jetbrains.toolbox

import java.io.File

interface DownloadManager {
    val downloadDirectory: File

    fun cleanupDownloadDirectory(scheduled: Boolean)

    fun registerDownload(url: String, progress: ActionProgress): ActionProgress

    fun createSession(): DownloadSession
}
