/*
 * Probe result with an error message and optional cache validators.
 */
package com.jetbrains.toolbox

data class HttpCacheEntry(val error: String, private val hasHeaders: Boolean = false, private val lastModified: String? = null, private val eTag: String? = null) : DownloadProbeResult()
