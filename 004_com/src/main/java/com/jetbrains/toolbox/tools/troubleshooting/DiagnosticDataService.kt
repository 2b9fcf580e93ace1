/*
 * Bundles a tool's logs and an optional jstack thread dump into a zip, uploads it, and returns the
 * upload location as a string, or null on any failure. The entry point resolves logs through the
 * settings manager, writes the dump and the archive into one temp directory, compresses, then
 * uploads. That directory is deleted afterwards whatever the outcome.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.intellij.util.io.Compressor
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.interop.JStackThreadDumper
import com.jetbrains.toolbox.interop.Pid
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
    suspend fun collectAndUploadDiagnosticData_ABxdLsQ(
        toolId: String,
        pid: Pid?
    ): String? {
        val tmpDir = fileUtils.createTempDirectory("toolbox-tool-problem-report")
        try {
            val archive = tmpDir.resolve("diagnostic-data-${getTimestamp()}.zip")


            val logsPath = getLogsPath_R5oYZt4(toolId)
            // With no pid the archive holds only logs; the dump lands in tmpDir, so the finally
            // block removes it too.
            val threadDumpOrNull = pid?.let { collectThreadDump_YIHNno8(it, tmpDir) }
            compress(archive, logsPath, threadDumpOrNull).fold(
                onSuccess = {
                    val uploadedUrl = uploadFileService.uploadFile(archive)
                    return uploadedUrl.toString()
                },
                onFailure = { error ->
                    Logger.error(error, "Failed to compress diagnostic data")
                    return null
                }
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so it is not swallowed as a null
            // result.
            throw e
        } catch (e: Exception) {
            Logger.error(e, "Failed to collect diagnostic data")
            return null
        } finally {
            fileUtils.asyncDelete(tmpDir)
        }
    }

    suspend fun getLogsPath_R5oYZt4(toolId: String): Path? {
        return toolSettingsManager.getLogs(toolId)
    }

    suspend fun collectThreadDump_YIHNno8(pid: Pid, outputDir: Path? = null): Path? {
        // A pid with no live process yields null rather than an exception.
        val processHandle = ProcessHandle.of(pid.value).getOrNull() ?: run {
            Logger.warn("Process handle not found for PID: $pid")
            return null
        }
        val dumpDir = outputDir ?: fileUtils.createTempDirectory("toolbox-freeze-${getTimestamp()}")

        // The name generator always returns this fixed name, so outputFile points at the file the
        // dumper writes.
        val threadDumpName = "threadDump-${getTimestamp()}-jstack"
        val outputFile = dumpDir.resolve(threadDumpName)
        val dumper = JStackThreadDumper.create(fileUtils)
            ?.withOutputDir(dumpDir)
            ?.withNameGenerator { threadDumpName }
        // A null dumper becomes a failure, so both cases log and return null.
        val dumpResult = dumper?.collectThreadDumps(processHandle)
            ?: Result.failure(IllegalStateException("JStackThreadDumper is not initialized"))
        dumpResult.fold(
            onSuccess = {
                return outputFile
            },
            onFailure = { error ->
                Logger.error(error, "Failed to collect thread dump")
                return null
            }
        )
    }

    private fun compress(
        destination: Path,
        logs: Path?,
        threadDump: Path?
    ): Result<Unit> {
        // Having nothing to archive is a failure, which the caller logs and turns into null
        // without uploading.
        if (logs == null && threadDump == null) {
            return Result.failure(IllegalArgumentException("No diagnostics data specified"))
        }
        // use closes the zip before the caller uploads it; logs go under logs/, the dump under
        // freeze-info/.
        Compressor.Zip(destination.toNioPath()).use { zipper ->
            logs?.let { logsPath ->
                zipper.addDirectory("logs", logsPath.toNioPath())
            }
            if (threadDump != null) {
                zipper.addFile("freeze-info/${threadDump.toNioPath().name}", threadDump.toNioPath())
            }
        }
        return Result.success(Unit)
    }

    /**
     * Second resolution, so calls within the same second produce equal names.
     */
    private fun getTimestamp(): String =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
}
