/*
 * Times a suspending block and, after it returns, posts the duration as an analytics event to the
 * enterprise server's event-logs endpoint. Metric parameters go into the query string after fixed
 * default parameters. Sending is skipped when there is no enterprise config or no server URL.
 * Failures while sending are logged and never reach the caller.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlin.time.TimeSource
import org.tinylog.kotlin.Logger

class IDESMetricsImpl(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val downloadManager: BasicDownloadManager,
) : IDESMetrics {

    override suspend fun <T> measureDuration(id: String, block: suspend () -> T): T {
        val mark = TimeSource.Monotonic.markNow()
        // If the block throws, nothing is sent and the exception propagates unchanged.
        val result = block()
        val duration = mark.elapsedNow()
        try {
            logParams(
                mapOf(
                    "id" to id,
                    "duration" to duration.inWholeMilliseconds.toString()
                )
            )
        } catch (e: Exception) {
            Logger.error(e) { "Failed to log metric from $id" }
        }

        return result
    }

    private suspend fun logParams(params: Map<String, String>) {
        if (enterpriseConfigManager.config.value == null) return

        val serverUrl = enterpriseConfigManager.config.value?.machineConfig?.tbeServerUrl
        if (serverUrl == null) return

        Logger.info("Sending IDES metric: $params")
        // Caller params follow the defaults, so a matching key overrides a default; e.g. id "sync"
        // at 120 ms gives "kind=TBXIDES&v=1&id=sync&duration=120".
        val paramsEncoded = (defaultParams + params).map { "${it.key}=${it.value}" }.joinToString("&")
        val query = "$serverUrl/api/analytics/event-logs?$paramsEncoded"
        val session = downloadManager.createSession()
        session.post(query, emptyMap(), silent = true)
    }

    companion object {
        private val defaultParams = mapOf(
            "kind" to "TBXIDES",
            "v" to "1",
        )
    }
}
