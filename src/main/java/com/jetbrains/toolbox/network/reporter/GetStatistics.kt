/*
 * Timings, URL, size and HTTP code of one GET. The constructor and copy are private, so only the
 * class can create instances.
 */
package com.jetbrains.toolbox.network.reporter

import kotlin.time.Duration
import okhttp3.HttpUrl

@ConsistentCopyVisibility
data class GetStatistics private constructor(
    val queueDuration: Duration?,
    val requestDuration: Duration?,
    val totalDuration: Duration?,
    val downloadDuration: Duration?,
    val url: HttpUrl,
    val sizeBytes: Long,
    val httpCode: Int,
) {
    /**
     * 2,000,000 bytes over 1000 ms gives 2,000,000/1,000,000 = 2.0 MB/s. A null or zero duration
     * gives 0.0.
     */
    val averageSpeedMbS: Double = when (downloadDuration?.inWholeMilliseconds ?: 0L) {
        0L -> 0.0
        else -> sizeBytes / ((downloadDuration?.inWholeMilliseconds ?: 0L) * 1000.0)
    }
}
