/*
 * Extracts zip archives by handing the archive and destination directly to the library unzip
 * function.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.app.archive.unzip
import com.jetbrains.toolbox.common.FileExtension
import java.nio.file.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ZipExtractor : NonStrippingExtractor {
  /**
   * The getter builds a fresh single-element set on every access.
   */
  override val supportedArchiveExtensions: Set<FileExtension> get() = setOf(FileExtension("zip"))

  override suspend fun extract(archive: Path, destinationDirectory: Path) =
    unzip(archive, destinationDirectory)

}
