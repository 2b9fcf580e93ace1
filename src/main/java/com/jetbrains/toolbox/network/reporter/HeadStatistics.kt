/*
 * Timings, HTTP code and URL of one HEAD request. The constructor and copy are private, so only
 * the class can create instances.
 */
package com.jetbrains.toolbox.network.reporter

import kotlin.time.Duration
import okhttp3.HttpUrl

@ConsistentCopyVisibility
data class HeadStatistics private constructor(
    val queueDuration: Duration?,
    val requestDuration: Duration?,
    val totalDuration: Duration?,
    val httpCode: Int,
    val url: HttpUrl,
)
