/*
 * Unpacks an Electron NSIS installer in two passes with an external 7-Zip process. The installer
 * is first extracted into the target directory, and everything there except $PLUGINSDIR is
 * deleted. The first app archive found in $PLUGINSDIR is then extracted over the same directory.
 * $PLUGINSDIR is removed last, so it must stay in place until the second extraction has read from
 * it.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import okio.Path.Companion.toOkioPath

internal class NsisElectronExtractor(private val fileSystem: FileSystem, private val processRunner: ProcessRunner, private val wellKnownPaths: WellKnownPaths) : NonStrippingExtractor {

    override val supportedArchiveExtensions: Set<FileExtension>
        get() = setOf(FileExtension("nsiselectronbuilder"))

    override suspend fun extract(
        archivePath: java.nio.file.Path,
        targetDir: java.nio.file.Path
    ) {
        val archive = archivePath.toOkioPath()
        val destinationDirectory = targetDir.toOkioPath()
        // Electron NSIS installers are 7zip archives with additional payloads packed as well.
        // The main payload is `app-64.7z` or `app-32.7z` inside `$PLUGINSDIR`; everything else
        // is removed and the main payload is unpacked into the destination directory.
        val sevenZipPath = fileSystem.locate7zExecutable(wellKnownPaths)
        processRunner.runProcessCancellable(sevenZipPath.toNioPath(), listOf("x", "-y", "-o$destinationDirectory", archive.toString()))

        val appsTempDirectory = destinationDirectory.resolve("\$PLUGINSDIR")
        // The cleanup runs before the second extraction, so only the app payload's files remain in
        // the target directory; if the listing fails, the cleanup is skipped.
        fileSystem.listOrNull(destinationDirectory)?.filter { it != appsTempDirectory }?.forEach(fileSystem::deleteRecursively)

        val appRoots = listOf("app-64.7z", "app-32.7z")

        // The 64-bit archive is chosen when both exist. If neither exists, the extraction fails
        // and the error lists what $PLUGINSDIR holds.
        val appRoot = appRoots.map { appsTempDirectory.resolve(it) }.firstOrNull { fileSystem.exists(it) }
            ?: error("App root to unpack not found in $appsTempDirectory. Files there: ${fileSystem.listOrNull(appsTempDirectory)?.joinToString()}")

        processRunner.runProcessCancellable(fileSystem.locate7zExecutable(wellKnownPaths).toNioPath(), listOf("x", "-y", "-o$destinationDirectory", appRoot.toString()))
        fileSystem.deleteRecursively(appsTempDirectory)
    }
}
