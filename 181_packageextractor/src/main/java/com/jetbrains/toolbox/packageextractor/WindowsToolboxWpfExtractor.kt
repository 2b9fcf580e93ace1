/*
 * Extracts toolbox_wpf archives by launching the archive itself with a self-extract argument
 * through the injected ProcessRunner.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.common.FileExtension
import java.nio.file.Path

/**
 * This class is needed to extract archive with extension *.toolbox_wpf
 */
class WindowsToolboxWpfExtractor(private val processRunner: ProcessRunner) : NonStrippingExtractor {
  override val supportedArchiveExtensions: Set<FileExtension> get() = setOf(FileExtension("toolbox_wpf"))

  /**
   * Passing an absolute destination keeps the target independent of the child process's working
   * directory.
   */
  override suspend fun extract(archive: Path, destinationDirectory: Path) =
    processRunner.runProcessCancellable(archive, listOf("self-extract", destinationDirectory.toAbsolutePath().toString()))
}
