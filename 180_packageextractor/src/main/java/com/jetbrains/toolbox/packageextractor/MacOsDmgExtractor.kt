/*
 * Extracts a .dmg by mounting it with a disk image command-line tool into a temporary directory,
 * copying the mounted content to the destination, then detaching the image. extract derives the
 * mount directory from the archive's file name and holds a mutex for that directory through mount,
 * copy and detach, so two images with the same name never share a mount point at once. On success
 * and on any failure, the image is detached and the mount directory removed before returning or
 * rethrowing.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.listOrNull
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.common.FileExtension
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger

class MacOsDmgExtractor(private val diskImageCli: MacDiskImageCli, private val fileUtils: FileUtils) :
  NonStrippingExtractor {

  /**
   * One mutex per mount directory; computeIfAbsent on the concurrent map makes concurrent callers
   * for the same path get the same Mutex.
   */
  private val mountedDirLocks = ConcurrentHashMap<Path, Mutex>()

  override fun getSupportedArchiveExtensions() = setOf(FileExtension("dmg"))

  override suspend fun extract(archive: Path, destinationDirectory: Path) {
    // Mount directory is derived from the archive name
    val mountedDir = fileUtils.getTempDirectory("toolbox-dmg-${archive.fileName.toString().removeSuffix(".dmg")}")
    // One lock per mount directory serializes attach/copy/detach of the same image
    val mutex = mountedDirLocks.computeIfAbsent(mountedDir) { Mutex() }
    mutex.withLock {
      mountAndCopy(archive, mountedDir, destinationDirectory)
    }
  }

  private suspend fun mountAndCopy(
    archive: Path,
    mountedDir: Path,
    destinationDirectory: Path,
  ) {
    try {
      Logger.info("Mounting image into $mountedDir with ${diskImageCli.toolName}")
      // A non-empty mount directory is force-detached so attach gets an empty mount point; a null
      // listing counts as empty.
      if (mountedDir.exists() && mountedDir.listOrNull()?.isNotEmpty() == true) {
        diskImageCli.detachForce(mountedDir.toString())
      }
      mountedDir.createDirectories()
      mountImage(archive, mountedDir)
    }
    catch (e: Throwable) {
      // Cleanup runs before rethrowing, so a failed mount does not leave the image attached.
      detachAndCleanUpSafe(archive, mountedDir)
      throw e
    }

    try {
      val dirToCopy = resolveDirToCopy(mountedDir)
      dirToCopy.copyRecursively(destinationDirectory)
    }
    catch (e: Throwable) {
      detachAndCleanUpSafe(archive, mountedDir)
      throw e
    }

    // The success path detaches and cleans up as well.
    detachAndCleanUpSafe(archive, mountedDir)
  }

  private suspend fun mountImage(archive: Path, mountedDir: Path) {
    val mountTimeout = 5.minutes

    val cliOutput = StringBuilder()
    // Output is buffered only so it can be logged if the attach fails or times out.
    val collectOutput = ProcessOutputHandler.ReadLineByLine { line ->
      cliOutput.append(line).append('\n')
    }
    val startedAt = TimeSource.Monotonic.markNow()
    try {
      // TimeoutCancellationException is a CancellationException, so it must be caught before the
      // generic cancellation branch below.
      withTimeout(mountTimeout) {
        diskImageCli.attach(archive, mountedDir, collectOutput)
      }
      Logger.info("Attached $archive in ${startedAt.elapsedNow()} with ${diskImageCli.toolName}")
    }
    catch (e: TimeoutCancellationException) {
      Logger.error("Mounting $archive timed out after $mountTimeout. ${diskImageCli.toolName} output:\n$cliOutput")
      // The timeout becomes an IOException so callers see a failed mount rather than a
      // cancellation.
      throw IOException("Mounting $archive timed out after $mountTimeout", e)
    }
    catch (e: CancellationException) {
      // Other cancellations propagate unchanged, without being logged as mount failures.
      throw e
    }
    catch (e: Exception) {
      Logger.error(e, "Mounting $archive failed. ${diskImageCli.toolName} output:\n$cliOutput")
      throw e
    }
  }

  private fun detachAndCleanUpSafe(
    archive: Path,
    mountedDir: Path,
  ) {
    val detachedMountpoint = diskImageCli.detachForce(mountedDir.toString())
    // If detaching by mount point fails, each device still backing the archive is force-detached
    // instead.
    if (!detachedMountpoint) {
      val leakedDevices = diskImageCli.leakedDevicesBacking(archive)
      leakedDevices.forEach { diskImageCli.detachForce(it) }
    }
    try {
      // Errors here are logged, not thrown, so cleanup inside the catch blocks does not replace
      // the original exception.
      mountedDir.deleteIfExists()
    }
    catch (e: Exception) {
      Logger.error(e, "Cannot delete mount dir $mountedDir")
    }
  }

  /**
   * Copies a lone Contents directory; otherwise the first .app entry; otherwise the whole mount.
   * For example, a listing of [Readme, Foo.app] yields Foo.app, while a listing of [Readme] yields
   * mountedDir.
   */
  private fun resolveDirToCopy(mountedDir: Path): Path {
    val listing = mountedDir.listOrNull() ?: return mountedDir
    if (listing.isEmpty()) return mountedDir
    if (listing.size == 1 && listing.single().fileName.toString() == "Contents" && listing.single().isDirectory()) {
      return listing.single()
    }
    return listing.firstOrNull { it.fileName.toString().endsWith(".app") } ?: mountedDir
  }
}
