/*
 * Copies the log directory into a temporary staging directory, zips that copy into
 * toolbox-logs.zip inside a second temporary directory, and returns the archive path, or null on
 * IOException. The staging copy is deleted in finally; the archive directory is left for the
 * caller.
 */
package com.jetbrains.toolbox

import com.intellij.util.io.Compressor
import com.jetbrains.toolbox.common.io.copyRecursively
import java.io.IOException
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class LocalLogCollectorImpl(
  private val fileSystem: FileSystem,
  private val logDirectory: Path,
  private val fileUtils: FileUtils,
) : LocalLogCollector {
  override fun collectLocalLogs(): Path? {
    val sourceDirectory = fileUtils.createTempDirectory("tbx-logs", fileSystem)
    val target = try {
      fileSystem.copyRecursively(logDirectory, sourceDirectory)

      val archiveDirectory = fileUtils.createTempDirectory("tbx-logs-archive", fileSystem)
      val target = archiveDirectory.resolve("toolbox-logs.zip")
      // Each top-level entry of the copy is added under its own file name at level 6; listOrNull
      // gives null for a missing or non-directory path, and the zip is then written empty.
      fileSystem.sink(target).buffer().use { sink ->
        Compressor.Zip(sink.outputStream()).withLevel(6).use { compressor ->
          fileSystem.listOrNull(sourceDirectory)?.forEach { element ->
            if (fileSystem.metadata(element).isDirectory) compressor.addDirectory(element.name, element.toNioPath())
            else compressor.addFile(element.name, element.toNioPath())
          }
        }
      }
      target
    } catch (e: IOException) {
      // Only IOException becomes null here; other exceptions propagate after the finally block
      // runs.
      Logger.warn(e, "Failed to collect local logs")
      null
    } finally {
      fileSystem.deleteRecursively(sourceDirectory)
    }
    return target
  }
}
