/*
 * Extracts a macOS disk image by mounting it with hdiutil at a temp directory, copying the chosen
 * part of the mounted volume into the destination, and then unmounting. extract drives the whole
 * flow, and resolveDirToCopy picks what to copy. The mount point is derived from the archive name,
 * so a leftover mount from an earlier run is force-detached before attaching. Detach and directory
 * removal run in a finally block, whether extraction succeeds or fails.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import kotlin.time.Duration.Companion.minutes
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class MacOsDmgExtractor(
    private val fileSystem: FileSystem,
    private val processRunner: ProcessRunner,
    private val shellEnvironment: ShellEnvironment,
    private val fileUtils: FileUtils
) : NonStrippingExtractor {
    override val supportedArchiveExtensions = setOf(FileExtension("dmg"))

    override suspend fun extract(
        archive: Path,
        destinationDirectory: Path
    ) {

        // Uses hdiutil from the shell search path when found, otherwise the fixed system location.
        val hdiutil = shellEnvironment.findExecutable("hdiutil") ?: "/usr/bin/hdiutil".toPath()
        // Example: "Foo.dmg" yields a temp directory named toolbox-dmg-Foo, so repeated runs on
        // the same image share one mount point.
        val mountedDirectory = fileUtils.getTempDirectory("toolbox-dmg-${archive.name.removeSuffix(".dmg")}")
        try {
            Logger.info("Mounting image into $mountedDirectory")

            // A non-empty mount point is treated as a stale mount and force-detached so the new
            // attach can use it.
            if (fileSystem.exists(mountedDirectory) && fileSystem.list(mountedDirectory).isNotEmpty()) {
                processRunner.executeProcessAndWait(
                    pathToExecutable = hdiutil.toFile(),
                    args = listOf("detach", "-force", mountedDirectory.toString()),
                    timeout = 1.minutes
                )
            }

            fileSystem.createDirectory(mountedDirectory)

            // Mounts read-only, skipping auto-open, filesystem check and checksum verification,
            // and keeps the volume out of Finder.
            val args = listOf(
                "attach",
                "-readonly",
                "-noautoopen",
                "-noautofsck",
                "-noverify",
                "-nobrowse",
                "-mountpoint",
                mountedDirectory.toString(),
                archive.toString()
            )
            processRunner.runProcessCancellable(
                pathToExecutable = hdiutil,
                args = args
            )

            val actualSourceFolder = resolveDirToCopy(mountedDirectory)

            copyRecursively(
                fileSystem = fileSystem,
                sourceFolder = actualSourceFolder,
                targetFolder = destinationDirectory
            )
        } finally {
            // Cleanup errors are only logged, so a failed detach or delete cannot replace the
            // exception or result of the extraction itself.
            try {
                processRunner.executeProcessAndWait(
                    pathToExecutable = hdiutil.toFile(),
                    args = listOf("detach", "-force", mountedDirectory.toString()),
                    timeout = 1.minutes
                )
                fileSystem.delete(mountedDirectory)
            } catch (e: Exception) {
                Logger.error(e, "Cannot unmount dmg $mountedDirectory")
            }
        }
    }

    /**
     * Returns the mount root if it is empty or unlistable or holds only a "Contents" directory,
     * otherwise the first ".app" entry or the root.
     */
    private fun resolveDirToCopy(mountedDirectory: Path): Path {
        val files = fileSystem.listOrNull(mountedDirectory)
        if (files.isNullOrEmpty()) return mountedDirectory

        if (files.size == 1 && files.single().name == "Contents") {
            // the image root itself is the app bundle, so copy the root with its Contents directory
            val contentsMetadata = fileSystem.metadataOrNull(files.single())
            if (contentsMetadata != null && contentsMetadata.isDirectory) {
                return mountedDirectory
            }
        }

        // Example: entries README and Foo.app resolve to Foo.app; with several ".app" entries the
        // first listed wins.
        return files.firstOrNull { it.name.endsWith(".app") } ?: mountedDirectory
    }
}
