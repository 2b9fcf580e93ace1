/*
 * Contract for a coroutine-scoped service that hands out download sessions, manages the download
 * folder and supplies timeout and downloader.
 */
package com.jetbrains.toolbox.network

import java.io.File
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope

interface DownloadManager : CoroutineScope {

    fun createSession(): DownloadSession

    val downloadDirectory: File

    fun cleanupDownloadDirectory(force : Boolean)

    val networkDownloadTimeout: Duration

    val fileDownloader: FileDownloader
}
