/*
 * Extracts a dmg disk image by mounting it read-only at a fresh temporary directory with hdiutil,
 * copying the chosen part of the mounted volume into the destination, and then force-detaching and
 * deleting that mount point. Before attaching, a forced detach clears any stale mount at the same
 * path. resolveDirToCopy decides what gets copied: a sole "Contents" directory, or else the first
 * entry ending in ".app", or else the whole volume. The finally block runs cleanup whether the
 * copy succeeds, mounting fails or the coroutine is cancelled. A failed unmount is only logged.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

internal class MacOsDmgExtractor(
    private val fileSystem: FileSystem,
    private val processRunner: ProcessRunner,
    private val shellEnvironment: ShellEnvironment,
    private val fileUtils: FileUtils
) : NonStrippingExtractor {
    override val supportedArchiveExtensions = setOf(FileExtension("dmg"))

    override suspend fun extract(archive: Path, destinationDirectory: Path) {
        // Prefers the hdiutil found through the shell environment and falls back to the standard
        // system location.
        val hdiUtil = shellEnvironment.findExecutable("hdiutil") ?: "/usr/bin/hdiutil".toPath()
        val mountedDir = fileUtils.createTempDirectory("toolbox-dmg", fileSystem)
        try {
            Logger.info("Mounting image into $mountedDir")
            try {
                processRunner.executeProcessAndWait(
                    hdiUtil.toFile(), listOf("detach", "-force", mountedDir.toString()), timeout = 1.minutes
                )
            } catch (e: Exception) {
                // OK if it wasn't already mounted
            }
            try {
                processRunner.runProcessCancellable(
                    hdiUtil, listOf(
                        "attach", "-readonly", "-noautoopen", "-noautofsck", "-noverify", "-nobrowse",
                        "-mountpoint", mountedDir.toString(), archive.toString()
                    )
                )
            } catch (e: Exception) {
                // Rethrows if the coroutine was cancelled. Otherwise a mount failure is
                // logged and rethrown, so nothing is copied.
                coroutineContext.ensureActive()
                Logger.error(e, "Cannot mount dmg $archive")
                throw e
            }
            // This is reached only after a successful attach, because a mount failure rethrows
            // above.
            fileSystem.copyRecursively(resolveDirToCopy(mountedDir), destinationDirectory)
        } finally {
            try {
                processRunner.executeProcessAndWait(
                    hdiUtil.toFile(), listOf("detach", "-force", mountedDir.toString()), timeout = 1.minutes
                )
            } catch (e: Exception) {
                Logger.error(e, "Cannot unmount dmg $mountedDir")
            }
            fileSystem.delete(mountedDir)
        }
    }

    /**
     * Examples: a listing that holds only a directory named "Contents" returns that directory; a
     * listing of "Foo.app" and "Applications" returns Foo.app; an empty or unreadable listing
     * returns mountedDir itself.
     */
    private fun resolveDirToCopy(mountedDir: Path): Path {
        val listing = fileSystem.listOrNull(mountedDir)
        if (listing.isNullOrEmpty()) return mountedDir
        // "Contents" counts only when it is the single entry and is a directory. A file with that
        // name falls through to the ".app" search.
        if (listing.size == 1 && listing.single().name == "Contents") {
            val metadata = fileSystem.metadataOrNull(listing.single())
            if (metadata?.isDirectory == true) {
                return listing.single()
            }
        }
        return listing.firstOrNull { it.name.endsWith(".app") } ?: mountedDir
    }
}
