/*
 * Probe result that holds HTTP response header values together with the number of bytes downloaded
 * so far.
 */
package com.jetbrains.toolbox

data class DownloadHeaders(
    private val supportRanges: Boolean?,
    val lastModified: String?,
    private val eTag: String?,
    private val contentRange: String?,
    private val contentType: String?,
    private val downloadedSize: Long
) : DownloadProbeResult()
