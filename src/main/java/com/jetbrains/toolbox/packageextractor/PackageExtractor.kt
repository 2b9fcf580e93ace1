/*
 * Defines a suspending contract for unpacking an archive into a destination directory.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import java.nio.file.Path

/**
 * Extracts archives to a destination directory.
 */
interface PackageExtractor {
    val supportedArchiveExtensions: Set<FileExtension>
    /**
     * Being suspend, this can only be called from a coroutine or another suspend function.
     */
    suspend fun extract(archive: Path, destination: Path, flags: Int)
}
