package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.flow.SharedFlow

interface LocalToolProvider {
    val update: SharedFlow<DetectedToolUpdate>
    /**
     * Runs a full scan of every path to scan and reports the results through update.
     */
    suspend fun initiateCompleteScan()
}
