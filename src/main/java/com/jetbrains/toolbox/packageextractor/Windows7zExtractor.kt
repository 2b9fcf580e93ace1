/*
 * Extracts archives on Windows with an external 7-Zip process. A tar.gz or tgz archive takes two
 * runs through a temporary directory, while any other archive, including an exe installer, takes
 * one. After an exe is extracted, any NSIS $PLUGINSDIR it leaves behind is deleted.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import okio.Path.Companion.toOkioPath

internal class Windows7zExtractor(private val fileSystem: FileSystem, private val processRunner: ProcessRunner, private val wellKnownPaths: WellKnownPaths) : NonStrippingExtractor {
    override val supportedArchiveExtensions: Set<FileExtension>
        get() = setOf(FileExtension("tar.gz"), FileExtension("tgz"), FileExtension("exe"))

    override suspend fun extract(
        archivePath: java.nio.file.Path,
        targetDir: java.nio.file.Path
    ) {
        val archive = archivePath.toOkioPath()
        val destinationDirectory = targetDir.toOkioPath()
        val sevenZipPath = fileSystem.locate7zExecutable(wellKnownPaths)
        // The check ignores case, so an archive named APP.TGZ also takes the two-step path.
        if (archive.name.endsWith(".tar.gz", ignoreCase = true) || archive.name.endsWith(".tgz", ignoreCase = true)) {
            // The first run only removes the gzip layer; the resulting tar is then extracted.
            val tarDirectory = java.nio.file.Files.createTempDirectory("7z").toOkioPath()
            try {
                processRunner.runProcessCancellable(sevenZipPath.toNioPath(), listOf("x", "-y", "-o$tarDirectory", archive.toString()))
                // single() needs the gzip layer to yield exactly one file; any other count throws,
                // and the finally block still removes the temporary directory.
                val tarFile = fileSystem.list(tarDirectory).single()
                processRunner.runProcessCancellable(sevenZipPath.toNioPath(), listOf("x", "-y", "-o$destinationDirectory", tarFile.toString()))
            } finally {
                // This runs on success and on failure alike, so the intermediate tar is not left
                // on disk.
                fileSystem.deleteRecursively(tarDirectory)
            }
        } else {
            processRunner.runProcessCancellable(sevenZipPath.toNioPath(), listOf("x", "-y", "-o$destinationDirectory", archive.toString()))
        }

        // Remove the $PLUGINSDIR directory from NSIS installers if exists
        if (archive.extensionWithoutDot == "exe") {
            val pluginsDir = destinationDirectory.resolve("\$PLUGINSDIR")
            // Only a directory qualifies, so a plain file named $PLUGINSDIR is left in place.
            val isPluginsDirExists = fileSystem.metadataOrNull(pluginsDir)?.isDirectory == true
            if (isPluginsDirExists) {
                fileSystem.deleteRecursively(pluginsDir)
            }
        }
    }

}
