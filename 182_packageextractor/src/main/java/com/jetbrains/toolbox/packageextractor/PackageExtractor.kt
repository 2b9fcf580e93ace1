/*
 * Contract for unpacking an archive to a destination and reporting which archive extensions an
 * implementation handles.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import java.nio.file.Path

interface PackageExtractor {
    suspend fun extract(archive: Path, destination: Path, verticalReductionDepth: Int)
    fun getSupportedArchiveExtensions(): Set<FileExtension>
}
