package com.jetbrains.toolbox.diskUsage

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A default implementation of [DiskSpaceProbe] that reports the usable space of the file store
 * holding the given location.
 */
object DefaultDiskSpaceProbe : DiskSpaceProbe {
    /**
     * Runs on the IO dispatcher so the blocking file-store query doesn't tie up the caller's
     * thread.
     */
    override suspend fun availableSpaceFor(cacheLocation: Path): Long? = withContext(Dispatchers.IO) {
        diskSpaceFor(cacheLocation) { it.usableSpace }
    }
}
