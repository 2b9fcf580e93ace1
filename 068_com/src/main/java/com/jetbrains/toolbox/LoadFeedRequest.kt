/*
 * Holds the URL, last-modified value, progress reporter and authorization header for one fetch;
 * load passes them all to the session's getAsync and returns its result and bytes.
 */
package com.jetbrains.toolbox

internal class LoadFeedRequest(
        private val session: DownloadSession,
        private val url: String,
        private val existingLastModified: String,
        private val progress: ActionProgress,
        private val authorizationHeader: String
) {
    suspend fun load(): Pair<DownloadResult, ByteArray> {
        return session.getAsync(url, existingLastModified, 5242880L, progress, authorizationHeader)
    }
}
