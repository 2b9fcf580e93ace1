package com.jetbrains.toolbox.network

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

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
