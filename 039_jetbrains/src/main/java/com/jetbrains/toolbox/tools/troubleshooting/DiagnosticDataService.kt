/*
 * Gathers a tool's logs and, optionally, a jstack thread dump of its process, zips them and
 * uploads the archive. collectAndUploadDiagnosticData drives this inside a temp directory it
 * deletes afterwards. Failures are logged and come back as null rather than exceptions, except
 * coroutine cancellation.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.intellij.util.io.Compressor
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.interop.JStackThreadDumper
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.ToolSettingsManager
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.name
import kotlin.jvm.optionals.getOrNull
import okio.Path
import org.tinylog.kotlin.Logger

class DiagnosticDataService(
  private val toolSettingsManager: ToolSettingsManager,
  private val fileUtils: FileUtils,
  private val uploadFileService: UploadFileService
) {

  suspend fun getLogsPath(channelId: String): Path? {
    return toolSettingsManager.getLogs(channelId)
  }

  suspend fun collectThreadDump(pid: Pid, outputDir: Path? = null): Path? {
    val handle = ProcessHandle.of(pid.value)
      .getOrNull()

    // No live process has this PID, so log it and return null before any directory is created.
    if (handle == null) {
      Logger.warn("Process handle not found for PID: $pid")

      return null
    }

    val destinationDir =
      outputDir ?: fileUtils.createTempDirectory("toolbox-freeze-${getTimestamp()}")
    val fileName = "threadDump-${getTimestamp()}-jstack"
    val outputPath = destinationDir.resolve(fileName)

    // Every dumped process gets the same precomputed file name
    val result = JStackThreadDumper.create(fileUtils = fileUtils)
      ?.withOutputDir(destinationDir)
      ?.withNameGenerator { fileName }
      ?.collectThreadDumps(handle) ?: Result.failure(IllegalStateException("JStackThreadDumper is not initialized"))

    // Any failure, including a dumper that could not be created, is logged and becomes null. On
    // success the locally built path is returned, not a value from the dumper.
    return result
      .onFailure { Logger.error(it, "Failed to collect thread dump") }
      .map { outputPath }
      .getOrNull()
  }

  suspend fun collectAndUploadDiagnosticData(
    channelId: String,
    pid: Pid?
  ): String? {
    val tempDir = fileUtils.createTempDirectory("toolbox-tool-problem-report")
    try {
      val archive = tempDir.resolve("diagnostic-data-${getTimestamp()}.zip")
      val logs = getLogsPath(channelId)

      val threadDump = if (pid != null) collectThreadDump(pid, tempDir) else null

      // fold is inline, so the return in onSuccess exits the function with the upload result. A
      // compress failure is logged and falls through to return null.
      compress(archive, logs, threadDump)
        .fold(
          onSuccess = {
            val uploaded = uploadFileService.uploadFile(archive)
            return uploaded.toString()
          },
          onFailure = { Logger.error(it, "Failed to compress diagnostic data") }
        )
    } catch (e: CancellationException) {
      // Rethrown so cancellation reaches the caller instead of being logged as a failure.
      throw e
    } catch (e: Exception) {
      Logger.error(e, "Failed to collect diagnostic data")
    } finally {
      // Runs on every path, including after a successful upload has returned.
      fileUtils.asyncDelete(tempDir)
    }

    return null
  }

  private fun compress(
    archivePath: Path,
    logs: Path?,
    threadDump: Path?
  ): Result<Unit> {
    // Only the case where both inputs are missing is a failure. Errors thrown while zipping are
    // not wrapped here and reach the caller's catch.
    if (logs == null && threadDump == null) {
      return Result.failure(IllegalArgumentException("No diagnostics data specified"))
    }

    Compressor.Zip(archivePath.toNioPath()).use { archive ->
      logs?.toNioPath()?.let { archive.addDirectory("logs", it) }
      threadDump?.toNioPath()?.let { archive.addFile("freeze-info/${it.name}", it) }
    }

    return Result.success(Unit)
  }

  /**
   * Second resolution: names built in the same second repeat, and the temp directory and dump
   * names may differ if a second passes between the calls.
   */
  private fun getTimestamp(): String = LocalDateTime.now()
    .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
}
