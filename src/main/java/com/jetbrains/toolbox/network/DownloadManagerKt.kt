/*
 * Shared constants: the download subfolder name and the fallback network timeout.
 */
package com.jetbrains.toolbox.network

import kotlin.time.Duration.Companion.minutes

internal const val DOWNLOAD_DIR = "download"

val DEFAULT_DOWNLOAD_TIMEOUT = 10.minutes
