/*
 * Adds directory stripping to any NonStrippingExtractor and reports the same extensions. The
 * wrapped extractor unpacks first, then stripDirectories flattens the result in place by the
 * requested number of levels.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import java.nio.file.Path
import okio.FileSystem
import okio.Path.Companion.toOkioPath

internal class StrippingExtractor(private val extractor: NonStrippingExtractor, private val fileSystem: FileSystem = FileSystem.SYSTEM) : PackageExtractor {
    override val supportedArchiveExtensions: Set<FileExtension>
        get() = extractor.supportedArchiveExtensions

    override suspend fun extract(
        archive: Path,
        destinationDirectory: Path,
        stripDirectories: Int
    ) {
        extractor.extract(archive, destinationDirectory)
        fileSystem.stripDirectories(destinationDirectory.toOkioPath(), stripDirectories)
    }
}
