package com.jetbrains.toolbox.ui.components

import kotlin.time.Duration

/**
 * Only fraction is required; byte, rate and time details may be null.
 */
data class ProgressDetails(
    val fraction: Float,
    val downloadedBytes: Long? = null,
    val totalBytes: Long? = null,
    val bytesPerSecond: Long? = null,
    val remaining: Duration? = null,
)
