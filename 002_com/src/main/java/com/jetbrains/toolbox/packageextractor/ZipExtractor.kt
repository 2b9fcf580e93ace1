/*
 * Unpacks ZIP archives, the only extension it reports supporting, into a destination directory by
 * passing both paths to the unzip helper.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.app.archive.unzip
import com.jetbrains.toolbox.common.FileExtension
import java.nio.file.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ZipExtractor : NonStrippingExtractor {
  override fun getSupportedArchiveExtensions() = setOf(FileExtension("zip"))

  /**
   * Nothing here catches errors, so any failure thrown by unzip reaches the caller unchanged.
   */
  override suspend fun extract(archive: Path, destinationDirectory: Path) {
    unzip(archive, destinationDirectory)
  }
}
