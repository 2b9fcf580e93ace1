package com.jetbrains.toolbox.network

import kotlin.time.Duration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okio.Path

/** The part of the download manager that code outside the network layer (accounts, plugins) uses. */
interface BasicDownloadManager {
  suspend fun createSession(): DownloadSession
}

/**
 * Hands out the download session (one HTTP client set up from the network, proxy and certificate
 * settings, rebuilt when they change), and keeps the download directory.
 */
interface DownloadManager : BasicDownloadManager {

  val downloadDirectory: Path

  /**
   * With force, every entry is deleted; otherwise only entries older than the cache TTL.
   */
  suspend fun cleanupDownloadDirectory(force: Boolean)

  val networkDownloadTimeout: Duration

  val fileDownloader: FileDownloader
}

// Reuses a session already present in the coroutine context, otherwise runs the block inside a new one.
suspend fun <T> DownloadManager.withSession(block: suspend () -> T): T {
  val currentSession = coroutineScope { coroutineContext[DownloadSession] }
  // Nested calls reuse the outer session instead of opening another.
  return if (currentSession != null) {
    block()
  } else {
    withContext(createSession()) {
      block()
    }
  }
}
