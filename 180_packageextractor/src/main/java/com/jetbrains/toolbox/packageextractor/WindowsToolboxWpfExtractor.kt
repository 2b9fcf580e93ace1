/*
 * Runs a .toolbox_wpf package as its own executable with a self-extract argument and the absolute
 * destination path, through the process runner's cancellable call.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.common.FileExtension
import java.nio.file.Path

class WindowsToolboxWpfExtractor(private val processRunner: ProcessRunner) : NonStrippingExtractor {
  override fun getSupportedArchiveExtensions() = setOf(FileExtension("toolbox_wpf"))

  override suspend fun extract(archive: Path, destinationDirectory: Path) {
    processRunner.runProcessCancellable(archive, listOf(
      "self-extract",
      destinationDirectory.toAbsolutePath().toString(),
    ))
  }
}
