package com.jetbrains.toolbox

import okio.Path

/**
 * Collects Toolbox logs into a single archive for diagnostics.
 */
interface ToolboxLogArchiveCollector {

    /**
     * Creates an archive with the collected logs.
     *
     * @return The path to the created archive.
     */
    suspend fun collectAllLogs(): Path
}
