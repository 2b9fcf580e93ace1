/*
 * Runs the archive itself as a program, passing a self-extract argument and the absolute
 * destination path. All of the unpacking is left to the archive's own code, and no stripping or
 * cleanup follows.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.interop.ProcessRunner
import java.nio.file.Path

internal class WindowsToolboxWpfExtractor(private val processRunner: ProcessRunner) : NonStrippingExtractor {
    override val supportedArchiveExtensions: Set<FileExtension>
        get() = setOf(FileExtension("toolbox_wpf"))

    override suspend fun extract(
        archive: Path,
        destinationDirectory: Path
    ) {
        processRunner.runProcessCancellable(
            archive,
            listOf("self-extract", destinationDirectory.toAbsolutePath().toString())
        )
    }
}
