/*
 * Builds one zip of diagnostics and logs for a single development environment. The public entry
 * resolves the provider and environment, and the private collectAllLogs fills a temporary
 * directory with diagnostics and, when a channel is given, the matching local client's logs under
 * "Client". That directory, the local log files matched by prefix, and the remote logs under
 * "Host" (when allowed) are streamed into a zip beside the temporary directory. The temporary
 * directory is deleted whether collection succeeds or fails, while the zip is kept and its path
 * returned.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.intellij.util.io.Compressor
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.gateway.utils.DtoMappers.withMimeAndInputStream
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import java.io.ByteArrayOutputStream
import java.io.PrintWriter
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.coroutineScope
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Collects logs and additional info from the local-client + remote-agent sides and archive it locally into an archive/directory
 */
class RemoteDevLogArchiveCollectorImpl(
  private val fileSystem: FileSystem,
  private val counterpartManager: ToolCounterpartManager,
  private val toolLogCollector: ToolLogCollector,
  private val environmentManager: DevEnvironmentManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val logDirectory: Path,
  private val logFilePrefix: String,
  private val fileUtils: FileUtils,
) : RemoteDevLogArchiveCollector {

  /**
   * Throws IllegalStateException through error() when the provider or environment cannot be
   * resolved. The finished zip is opened through the OS integration only when showFile is true.
   */
  override suspend fun collectAllLogs(environmentId: DevEnvironmentId, remoteChannelId: ChannelId?, showFile: Boolean): Path {
    val provider =  environmentManager.findProvider(environmentId.providerId) ?: error("Provider not found")
    val environment = environmentManager.findEnvironment(environmentId) ?: error("Environment not found")
    val channelId = remoteChannelId?.toRemote()

    val logsFile = collectAllLogs(provider, environment, channelId)
    if (showFile) {
      osIntegrationManager.openPath(logsFile)
    }
    return logsFile
  }

  /**
   * Reads allowLogCollection from the environment descriptor, using the connection scope of the
   * current raw interfaces.
   */
  private suspend fun hostLogCollectionAllowed(
    environment: DevEnvironment,
  ): Boolean =
    environment.rawInterfaces.value?.let { it.getEnvironmentDescriptorManager(it.connectionScope) }?.withEnvironmentDescriptor {
      // Returns false when the raw interfaces are absent, or when the block yields null.
      it.tools.allowLogCollection
    } ?: false


  private suspend fun collectAllLogs(
    provider: DevEnvironmentProvider,
    environment: DevEnvironment,
    channelId: RemoteChannelId?,
  ): Path {
    val environmentId = environment.id

    Logger.info("Starting log collection for $environmentId, channel ${channelId?.toString() ?: "null"}")
    // Created before the try, so if creation fails there is nothing for the finally block to
    // delete.
    val newTempDirectory = fileUtils.createTempDirectory("tbx-logs", fileSystem)
    try {

      collectDiagnosticLogs(provider, environment, environmentId, newTempDirectory)
      // Client logs are located through the channel, so with a null channel no "Client" folder is
      // created.
      if (channelId != null) {
        val localClientLogsFolder = newTempDirectory / "Client"
        fileSystem.createDirectory(localClientLogsFolder)
        collectLocalLog(environmentId, environment.rawInterfaces.value, channelId, localClientLogsFolder)
      }

      // The zip is named after the temporary directory and placed in its parent: /tmp/tbx-logs123
      // gives /tmp/tbx-logs123.zip. It therefore lies outside the tree removed in finally.
      val resultingZip = newTempDirectory.parent!! / "${newTempDirectory.name}.zip"

      Logger.info("Starting zipping logs for $environmentId")
      // addDirectory with an empty prefix puts the temporary directory's contents at the zip root,
      // compressed at level 6.
      fileSystem.sink(resultingZip).buffer().use { raw ->
        Compressor.Zip(raw.outputStream()).withLevel(6).use { compressor ->
          compressor.addDirectory("", newTempDirectory.toNioPath())
          // toList walks the whole sequence first, so both directory streams are closed before any
          // file is written into the zip.
          for ((relativePath, absolutePath) in localLogsWithBackups().toList()) {
            compressor.addFile(relativePath, absolutePath.toNioPath())
          }


          // Remote logs are added only if the environment descriptor allows log collection
          if (hostLogCollectionAllowed(environment)) {
            // Runs while the compressor is still open, so remote entries land in the same archive.
            collectRemoteLog(environment, channelId, compressor)
          }
        }
      }

      Logger.info("Log collection done for $environmentId, result is at $resultingZip")

      return resultingZip
    } finally {
      // Runs on success, on exceptions and on cancellation alike.
      fileSystem.deleteRecursively(newTempDirectory)
    }
  }

  /**
   * Yields pairs of zip entry name and file path. Every occurrence of the prefix in a file name is
   * replaced: with prefix "app", "app-2.log" becomes "Toolbox-2.log", and a secondary "app-2.log"
   * becomes "secondary/Toolbox-Agent-2.log". Entries that are not regular files are skipped.
   */
  private fun localLogsWithBackups(): Sequence<Pair<String, Path>> {
    val glob = "$logFilePrefix*"
    Logger.debug("Detecting local logs in $logDirectory that matching $glob")

    // The sequence is lazy, so the directories are listed only when the caller consumes it
    // inside the open zip.
    return sequence {
      Files.newDirectoryStream(logDirectory.toNioPath(), glob).use { localLogs ->
        for (localLog in localLogs) {
          val logFile = localLog.toOkioPath()
          if (fileSystem.metadata(logFile).isRegularFile) {
            Logger.debug("Detected log file ${logFile.toString()}")
            yield(logFile.name.replace(logFilePrefix, "Toolbox") to logFile)
          }
        }
      }

      val secondaryLogsPath = logDirectory / "secondary"
      // The secondary folder is optional, and without it only the main logs are yielded.
      if (fileSystem.exists(secondaryLogsPath)) {
        Files.newDirectoryStream(secondaryLogsPath.toNioPath(), glob).use { secondaryLogs ->
          for (secondaryLog in secondaryLogs) {
            val secondaryFile = secondaryLog.toOkioPath()
            if (fileSystem.metadata(secondaryFile).isRegularFile) {
              Logger.debug("Detected secondary log file ${secondaryFile.toString()}")
              yield(("secondary".toPath() / secondaryFile.name.replace(logFilePrefix, "Toolbox-Agent")).toString() to secondaryFile)
            }
          }
        }
      }
    }
  }

  private suspend fun collectDiagnosticLogs(
    provider: DevEnvironmentProvider, environment: DevEnvironment,
    environmentId: DevEnvironmentId, targetFolder: Path,
  ) {
    Logger.info("Collecting provider diagnostics for $environmentId")
    // Either collector may be null and is then skipped. Both write into the same target folder, so
    // their file names share one namespace.
    provider.diagnosticInfoCollector?.collectAdditionalDiagnostics(targetFolder.toNioPath())

    Logger.info("Collecting environment diagnostics for $environmentId")
    environment.diagnosticInfoCollector?.collectAdditionalDiagnostics(targetFolder.toNioPath())
  }

  private suspend fun collectLocalLog(
    environmentId: DevEnvironmentId, rawInterfaces: RawInterfaces?,
    channelId: RemoteChannelId, targetFolder: Path,
  ) {
    Logger.info("Collecting client logs for $environmentId")

    // Client log collection ends quietly at three points: missing raw interfaces, an unknown
    // remote tool, or no local counterpart. The first two log an error, and the third returns
    // without logging.
    if (rawInterfaces == null) {
      return Logger.error("Couldn't contact with the remote side")
    }

    val remoteToolInfo = rawInterfaces.remoteToolService.getToolInfo(channelId)
    if (remoteToolInfo == null) {
      return Logger.error("Couldn't find the tool with channelId: ${channelId.toString()} on the remote side")
    }

    // The remote tool's id and build number (the pair's first and second) select a compatible
    // local counterpart, whose channel identifies the local logs.
    val toolCounterpart = ToolCounterpart.compatibleToolCounterpart(
      ToolCounterpart.Build(
          toolId = remoteToolInfo.first,
          buildNumber = remoteToolInfo.second
      ))
    val localToolChannelId = counterpartManager.findTool(toolCounterpart) ?: return

    Logger.info("Local client for $environmentId has channelId $localToolChannelId")
    toolLogCollector.collectLogsForChannel(localToolChannelId.value, targetFolder)
  }

  private suspend fun collectRemoteLog(
    environment: DevEnvironment,
    channelId: RemoteChannelId?,
    compressor: Compressor.Zip,
  ) {
    try {
      // Without a logs collector service the method returns with nothing added, not even an error
      // file.
      val logsCollectorService = environment.rawInterfaces.value?.logsCollectorService ?: return
      Logger.info("Collecting remote logs for ${environment.id}")
      coroutineScope {
        // includeAgent = true requests the agent's logs as well. Every entry of the returned zip
        // is copied into the archive under the "Host" prefix.
        val result = logsCollectorService.collectLogs(channelId, includeAgent = true)
        Logger.info("Fetched remote logs zip for ${environment.id}, repacking")
        result.withMimeAndInputStream { _, _, source ->
          compressor.addAllFromZip(source, "Host")
        }
      }
    } catch (e: Throwable) {
      // A CancellationException raised while this coroutine is still active is not propagated. It
      // is recorded like any other failure.
      if (e is CancellationException && !currentCoroutineContext().isActive) {
        // The calling coroutine was cancelled, so propagate the cancellation
        throw e
      }
      // The stack trace of any other failure is stored as a UTF-8 entry in the zip, so the archive
      // still completes without remote logs.
      ByteArrayOutputStream().use { raw ->
        PrintWriter(raw, false, Charsets.UTF_8).use { printStream ->
          e.printStackTrace(printStream)
          // PrintWriter buffers its output. Without this flush, the byte array read on the next
          // line could be empty or cut short.
          printStream.flush()
          compressor.addFile("remote-log-collection-error.log", raw.toByteArray())
        }
      }
    }
  }
}
