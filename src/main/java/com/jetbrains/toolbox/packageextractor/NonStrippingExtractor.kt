package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import java.nio.file.Path
import org.jetbrains.annotations.VisibleForTesting

/**
 * An extractor which does not strip the root directory of the archive.
 */
@VisibleForTesting
interface NonStrippingExtractor {
    val supportedArchiveExtensions: Set<FileExtension>
    /**
     * The archive's top-level directory is kept under targetDir, not removed.
     */
    suspend fun extract(archivePath: Path, targetDir: Path)
}
