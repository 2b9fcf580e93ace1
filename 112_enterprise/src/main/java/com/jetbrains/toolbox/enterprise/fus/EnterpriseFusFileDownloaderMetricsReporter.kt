/*
 * Turns network-layer download metrics into feature-usage counters for plugin requests. Each
 * callback from FileDownloaderMetricsReporter picks one counter and fills its fields inside a
 * record block. The callbacks cover HEAD timing, GET timing and size, and the final download
 * outcome. Two private helpers serve both request callbacks: one turns missing durations into
 * zero, and one sorts the URL host into marketplace or custom repository. The class has no fields,
 * so nothing is kept between calls.
 */
package com.jetbrains.toolbox.enterprise.fus

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.EnterprisePluginRequestSource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.EnterpriseDownloadResult
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.reporter.FileDownloaderMetricsReporter
import com.jetbrains.toolbox.network.reporter.GetStatistics
import com.jetbrains.toolbox.network.reporter.HeadStatistics

import okhttp3.HttpUrl

import kotlin.time.Duration

class EnterpriseFusFileDownloaderMetricsReporter : FileDownloaderMetricsReporter {

    override suspend fun logHeadRequestStatistics(statistics: HeadStatistics) {
        record(Fus.Counters.Enterprise.pluginHeadRequest) {
            // A missing duration is reported as 0 ms instead of null, so a request that never
            // reached a phase still sends a number.
            queueDurationMs = statistics.queueDuration.getMsOrZero()
            requestDurationMs = statistics.requestDuration.getMsOrZero()
            totalDurationMs = statistics.totalDuration.getMsOrZero()
            httpCode = statistics.httpCode
            source = statistics.url.toSourceDto()
        }
    }

    override suspend fun logGetRequestStatistics(statistics: GetStatistics) {
        record(Fus.Counters.Enterprise.pluginGetRequest) {
            queueDurationMs = statistics.queueDuration.getMsOrZero()
            requestDurationMs = statistics.requestDuration.getMsOrZero()
            totalDurationMs = statistics.totalDuration.getMsOrZero()
            // Only GET statistics carry download duration, average speed and size, so HEAD records
            // leave these fields unset.
            downloadDurationMs = statistics.downloadDuration.getMsOrZero()
            averageSpeedMbS = statistics.averageSpeedMbS
            source = statistics.url.toSourceDto()
            sizeBytes = statistics.sizeBytes
            httpCode = statistics.httpCode
        }
    }

    override suspend fun logDownloadResult(result: DownloadResult) {
        record(Fus.Counters.Enterprise.pluginDownloadResult) {
            // Branch order matters. The fromCache check must come before the plain Downloaded
            // case, and the 404 check before the general Failed case, or cache hits would count as
            // misses and 404s as plain failures. Any other result type falls back to FAIL.
            this.result = when {
                result is DownloadResult.Downloaded && result.fromCache -> EnterpriseDownloadResult.Result.CACHE_HIT
                result is DownloadResult.Downloaded -> EnterpriseDownloadResult.Result.CACHE_MISS
                result is DownloadResult.NotModified -> EnterpriseDownloadResult.Result.UP_TO_DATE
                result is DownloadResult.Failed && result.code == 404 -> EnterpriseDownloadResult.Result.NOT_FOUND
                result is DownloadResult.Failed -> EnterpriseDownloadResult.Result.FAIL
                else -> EnterpriseDownloadResult.Result.FAIL
            }
        }
    }

    private fun HttpUrl.toSourceDto(): EnterprisePluginRequestSource {
        // This is a prefix match on the host, so "plugins.jetbrains.com" gives MARKETPLACE and any
        // other host gives CUSTOM_REPO.
        return if (host.startsWith("plugins.jetbrains.com")) EnterprisePluginRequestSource.MARKETPLACE
        else EnterprisePluginRequestSource.CUSTOM_REPO
    }

    /**
     * inWholeMilliseconds drops fractions: 1.5 s gives 1500 and 0.9 ms gives 0, while null gives
     * 0L.
     */
    private fun Duration?.getMsOrZero() = this?.inWholeMilliseconds ?: 0L
}
