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
import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

/**
 * Service for collecting diagnostic data (logs and thread dumps) for tool troubleshooting.
 */
class DiagnosticDataService (
    private val toolSettingsManager: ToolSettingsManager,
    private val fileUtils: FileUtils,
    private val uploadFileService: UploadFileService
) {

    /**
     * Gets the logs directory path for a tool installation.
     */
    suspend fun getLogsPath(installationId: ChannelId): Path? {
        return toolSettingsManager.getLogs(installationId)
    }

    /**
     * Collects a thread dump for a process using the JStackThreadDumper implementation.
     *
     * @param pid Process ID to collect the thread dump for
     * @param outputDir Directory where the thread dump will be saved
     * @return Path to the collected thread dump file, or null if collection failed
     */
    suspend fun collectThreadDump(pid: Pid, outputDir: Path? = null): Path? {
        val processHandle: ProcessHandle? = ProcessHandle.of(pid.value).getOrNull()
        if (processHandle == null) {
            Logger.warn("Process handle not found for PID: $pid")
            return null
        }
        val outputDir = outputDir ?: fileUtils.createTempDirectory("toolbox-freeze-${getTimestamp()}").toOkioPath()
        val fileName = "threadDump-${getTimestamp()}-jstack"
        val outputFile = outputDir.resolve(fileName)

        // The name generator always returns fileName, so outputFile computed above names the file
        // the dumper writes. A missing dumper becomes a failure, handled like any other.
        val dumpProcessResult = JStackThreadDumper.create(fileUtils)
            ?.withOutputDir(outputDir)
            ?.withNameGenerator { fileName }
            ?.collectThreadDumps(processHandle)
            ?: Result.failure(IllegalStateException("JStackThreadDumper is not initialized"))
        if (dumpProcessResult.isFailure) {
            val e = dumpProcessResult.exceptionOrNull()!!
            Logger.error(e, "Failed to collect thread dump")
            return null
        }

        return outputFile
    }

    /**
     * Collects and uploads diagnostic data including logs and (optionally) thread dump.
     *
     * @param installationId ID of the tool installation
     * @param pid Process ID of the tool instance (null if not available)
     * @return HTTP URL of the diagnostic data archive if collection was successful, null otherwise
     */
    suspend fun collectAndUploadDiagnosticData(
        installationId: ChannelId,
        pid: Pid?
    ): String? {
        val diagnosticsTempDir = fileUtils.createTempDirectory("toolbox-tool-problem-report").toOkioPath()
        try {
            val archive = diagnosticsTempDir.resolve("diagnostic-data-${getTimestamp()}.zip")

            val logsDir = getLogsPath(installationId)
            // The dump goes into the report directory, so the finally block deletes it with the
            // archive. A null pid or a failed dump still leaves the logs to archive.
            val threadDump = pid?.let { collectThreadDump(pid = it, outputDir = diagnosticsTempDir) }

            val archivationResult = compress(archive, logsDir, threadDump)
            if (archivationResult.isFailure) {
                val e = archivationResult.exceptionOrNull()!!
                Logger.error(e, "Failed to compress diagnostic data")
                return null
            }

            val url = uploadFileService.uploadFile(archive)
            return url.toString()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.error(e, "Failed to collect diagnostic data")
            return null
        }
        finally {
            // This runs on every exit, including the early null return, so the archive is removed
            // after upload or failure.
            fileUtils.asyncDelete(diagnosticsTempDir.toNioPath())
        }
    }

    private fun compress(destination: Path, logs: Path?, threadDump: Path?): Result<Unit> {
        // With neither input there is nothing to zip, so no empty archive is created. Compressor
        // exceptions are not caught here and reach the caller's catch.
        if (logs == null && threadDump == null) {
            return Result.failure(IllegalArgumentException("No diagnostics data specified"))
        }
        Compressor.Zip(destination.toNioPath()).use {
            logs?.let { logs -> it.addDirectory("logs", logs.toNioPath()) }
            threadDump?.let { threadDump -> it.addFile("freeze-info/${threadDump.toNioPath().name}", threadDump.toNioPath()) }
        }
        return Result.success(Unit)
    }

    private fun getTimestamp() : String {
        // Second resolution: calls within the same second give the same string.
        return LocalDateTime.now().format( DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
    }
}
