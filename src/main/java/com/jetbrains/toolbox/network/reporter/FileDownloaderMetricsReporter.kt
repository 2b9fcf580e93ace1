/*
 * Suspending sinks for GET statistics, HEAD statistics and DownloadResult values.
 */
package com.jetbrains.toolbox.network.reporter

import com.jetbrains.toolbox.network.DownloadResult

interface FileDownloaderMetricsReporter {
    suspend fun logGetRequestStatistics(statistics: GetStatistics)
    suspend fun logHeadRequestStatistics(statistics: HeadStatistics)
    suspend fun logDownloadResult(result: DownloadResult)
}
