/*
 * A functional interface whose one suspending method reports available space for a path.
 */
package com.jetbrains.toolbox.diskUsage

import java.nio.file.Path

fun interface DiskSpaceProbe {
    /**
     * Callers must handle a null result.
     */
    suspend fun availableSpaceFor(path: Path): Long?
}
