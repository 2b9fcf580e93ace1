/*
 * Fetches resources by URI through a download session. load reuses the session opened by
 * startSession until endSession clears it, and otherwise creates a fresh session for each call.
 */
package com.jetbrains.toolbox

class ResourceLoader(private val downloadManager: DownloadManager, private val progressManager: ProgressManager) : ExternalResourceLoader {

    private var session: DownloadSession? = null

    fun startSession() {
        session = downloadManager.createSession()
    }

    fun endSession() {
        session = null
    }

    override suspend fun load(uri: String): ByteArray {
        // The progress is created as HIDDEN, so loading a resource shows nothing to the user.
        val progressReporter = progressManager.createProgress(uri, ActionProgress.ProgressType.HIDDEN)
        // Any status other than Downloaded returns an empty array instead of throwing, so callers
        // cannot tell a failed download from empty content.
        return (session ?: downloadManager.createSession()).getAsync(uri, 5_000_000, progressReporter)
            .let { (status, data) ->
                if (status is DownloadResult.Downloaded) data else byteArrayOf()
            }

    }
}
