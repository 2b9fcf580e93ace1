/*
 * Mounts a DMG image in a temporary directory with the injected disk image tool, copies its app
 * bundle or whole volume into the destination, then detaches the image and deletes the mount
 * directory. extract runs mountImage, then resolveDirToCopy with copyRecursively.
 * detachAndCleanUpSafe runs once on every path: after a failure in either phase, before the
 * original throwable is rethrown, or after a successful copy.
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
import kotlin.io.path.createDirectory
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger

class MacOsDmgExtractor(
  private val diskImageCli: MacDiskImageCli,
  private val fileUtils: FileUtils
) : NonStrippingExtractor {
  override val supportedArchiveExtensions: Set<FileExtension> = setOf(FileExtension("dmg"))

  override suspend fun extract(archive: Path, destinationDirectory: Path) {
    // The name comes from the archive name without ".dmg", so "IDEA.dmg" always gets the same
    // "toolbox-dmg-IDEA" directory, which may still hold an earlier mount.
    val mountDir = fileUtils.getTempDirectory("toolbox-dmg-${archive.fileName.toString().removeSuffix(".dmg")}")
    try {
      Logger.info("Mounting image into $mountDir with ${diskImageCli.toolName}")
      if (mountDir.exists() && mountDir.listOrNull().orEmpty().isNotEmpty()) {
        // Detach whatever may still be mounted at a non-empty mount directory
        diskImageCli.detachForce(mountDir.toString())
      }
      if (!mountDir.exists()) mountDir.createDirectory()
      mountImage(archive, mountDir)
    } catch (t: Throwable) {
      // Catching Throwable means cancellation of the coroutine also detaches the image.
      detachAndCleanUpSafe(archive, mountDir)
      throw t
    }

    try {
      copyRecursively(resolveDirToCopy(mountDir), destinationDirectory)
    } catch (t: Throwable) {
      detachAndCleanUpSafe(archive, mountDir)
      throw t
    }
    detachAndCleanUpSafe(archive, mountDir)
  }

  private suspend fun mountImage(file: Path, mountDir: Path) {
    val timeout = 5.minutes
    val hdiutilOutput = StringBuilder()
    val start = TimeSource.Monotonic.markNow()
    try {
      // Attaching is limited to five minutes, and the tool's output is collected line by line so
      // it can be logged if attaching fails.
      withTimeout(timeout) {
        diskImageCli.attach(file, mountDir, ProcessOutputHandler.ReadLineByLine {
          hdiutilOutput.appendLine(it)
        })
      }
      Logger.info("Attached $file in ${start.elapsedNow()} with ${diskImageCli.toolName}")
    } catch (e: TimeoutCancellationException) {
      Logger.error("Mounting $file timed out after $timeout. ${diskImageCli.toolName} output:\n$hdiutilOutput")
      throw IOException("Mounting $file timed out after $timeout", e)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Logger.error(e, "Mounting $file failed. ${diskImageCli.toolName} output:\n$hdiutilOutput")
      throw e
    }
  }

  private fun detachAndCleanUpSafe(file: Path, mountDir: Path) {
    val detached = diskImageCli.detachForce(mountDir.toString())
    // Detaching by mountpoint failed: detach every device still backed by this image
    if (!detached) {
      diskImageCli
        .leakedDevicesBacking(file)
        .forEach {
          diskImageCli.detachForce(it)
        }
    }
    try {
      // A failed delete is only logged, so it does not replace the exception that extract is
      // rethrowing.
      mountDir.deleteIfExists()
    } catch (e: Exception) {
      Logger.error(e, "Cannot delete mount dir $mountDir")
    }
  }

  private fun resolveDirToCopy(mountedDir: Path): Path {
    val list = mountedDir.listOrNull() ?: return mountedDir
    // the image root itself is the app bundle, so it is copied with its "Contents" directory
    if (list.size == 1 && list.single().name == "Contents" && list.single().isDirectory()) return mountedDir

    // For a volume holding "Foo.app" and an "Applications" link, only "Foo.app" is copied; with no
    // ".app" entry, the whole volume root is copied.
    return list.firstOrNull { it.name.endsWith(".app") } ?: mountedDir
  }
}
