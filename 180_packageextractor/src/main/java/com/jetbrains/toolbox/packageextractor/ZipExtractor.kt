/*
 * Handles .zip archives by passing the archive and destination directory straight to the shared
 * unzip function.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.app.archive.unzip
import com.jetbrains.toolbox.common.FileExtension
import java.nio.file.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class ZipExtractor : NonStrippingExtractor {
  override fun getSupportedArchiveExtensions() = setOf(FileExtension("zip"))

  override suspend fun extract(archive: Path, destinationDirectory: Path) = unzip(archive, destinationDirectory)
}
