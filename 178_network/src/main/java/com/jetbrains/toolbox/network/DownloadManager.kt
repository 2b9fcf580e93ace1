package com.jetbrains.toolbox.network

import kotlin.time.Duration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okio.Path

/**
 * Hands out the download session (one HTTP client set up from the network, proxy and certificate
 * settings, rebuilt when they change), and keeps the download directory.
 */
interface DownloadManager {
  suspend fun createSession(): DownloadSession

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
