package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.flow.SharedFlow
import okio.Path

interface LocalToolProvider {
    val update: SharedFlow<DetectedToolUpdate>
    /**
     * Runs a full scan of every path to scan and reports the results through update. With
     * [skipIfAlreadyRunning], a call made while a scan runs returns at once; otherwise it waits
     * for that scan and then scans again.
     */
    suspend fun initiateCompleteScan(skipIfAlreadyRunning: Boolean = true)

    /**
     * Scans the one tool installed under [path] and reports it through update.
     */
    suspend fun initiateToolScan(path: Path)
}
