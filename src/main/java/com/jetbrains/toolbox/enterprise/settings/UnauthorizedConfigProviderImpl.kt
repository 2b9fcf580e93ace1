/*
 * Fetches a configuration from a server without authentication and decodes it. Any result other
 * than a completed download, and any error, gives null instead of an exception. The single fetch
 * call runs on an injected dispatcher (IO by default), builds the endpoint URL, downloads it
 * through a new session and parses the bytes with one shared JSON instance that skips unknown
 * fields.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.rest.UnauthorizedConfigResponse
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class UnauthorizedConfigProviderImpl(
    private val downloadManager: DownloadManager,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : UnauthorizedConfigProvider {

  override suspend fun fetch(serverUrl: String): UnauthorizedConfigResponse? = withContext(dispatcher) {
    try {
      val downloadSession = downloadManager.createSession()
      val baseUrl = serverUrl.trimEnd('/')
      val url = "$baseUrl/api/unauthorized-config"
      val (result, rawData) = downloadSession.getAsync(url, 0L)

      // Only a Downloaded result is parsed; every other result becomes null and nothing is logged.
      when (result) {
        is DownloadResult.Downloaded -> {
          json.decodeFromString<UnauthorizedConfigResponse>(rawData.decodeToString())
        }

        else -> null
      }
    }
    catch (e: Exception) {
      // Rethrow cancellation instead of treating it as a fetch failure
      currentCoroutineContext().ensureActive()
      // Reached only while the coroutine is still active, so download and decoding errors are
      // logged and turned into null.
      Logger.warn(e, "Failed to fetch unauthorized config from $serverUrl")
      null
    }
  }

  private companion object {
    /**
     * Unknown keys are ignored, so extra fields in the server's reply do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
  }
}
