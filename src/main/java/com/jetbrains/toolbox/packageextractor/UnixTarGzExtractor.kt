/*
 * Extracts gzip-compressed tar archives by running the tar executable that the shell environment
 * finds. Leading directory levels are dropped by tar's own --strip-components option rather than
 * by moving files afterwards.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.nio.file.Path

internal class UnixTarGzExtractor(private val shellEnvironment: ShellEnvironment, private val processRunner: ProcessRunner) : PackageExtractor {
    override val supportedArchiveExtensions: Set<FileExtension>
        get() = setOf(FileExtension("tar.gz"), FileExtension("tgz"))

    override suspend fun extract(
        archive: Path,
        destinationDirectory: Path,
        stripDirectories: Int
    ) {
        val args = mutableListOf("-xzf", archive.toString(), "-C", destinationDirectory.toString())
        // A count of zero or less adds no option, so the archive unpacks as stored.
        if (stripDirectories > 0) {
            args.add("--strip-components=$stripDirectories")
        }
        // Extraction fails before any process starts if tar cannot be found.
        val tar = shellEnvironment.findExecutable("tar") ?: error("Cannot find tar command")
        processRunner.runProcessCancellable(tar, args)
    }
}
