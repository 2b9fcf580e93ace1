/*
 * Finds the loopback address, token and port-file timestamp of an IDE by reading the system
 * properties in its VM options file. Each public entry point calls extractFromVmOptions to get the
 * token and port-file path, then readPortFile to parse the port, then addressInfo to build the
 * result; if any piece is missing, the result is null. fromIdeConnection first maps a connection
 * to the channel of an installed tool. resolve instead scans a list of tools for one whose token
 * matches and retries the port-file read. Only fromIdeConnection reads the Lazy tool manager.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.intellij.station.comms.services.IdeConnection
import com.jetbrains.toolbox.common.datetime.EPOCH
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Retrieves the `toolbox.notification.token` property and the local web server address, read from the file named by
 * the `toolbox.notification.portFile` property, from a tool's VM options.
 */
internal class IntelliJLocalAddressInfoProviderImpl(
  private val vmOptionsManager: VmOptionsManager,
  private val fileSystem: FileSystem,
  private val toolManager: Lazy<ToolManager>,
) : IntelliJLocalAddressInfoProvider {

  /**
   * The address of the installed tool the IDE of [connection] runs from, read as for
   * [fromDefaultVmoptions].
   */
  override suspend fun fromIdeConnection(connection: IdeConnection): IntelliJLocalAddressInfo? {
    val channelId = toolManager.value.tryFindChannelId(connection) ?: return null
    // Only a channel in the HoldsInstalledTool state can be mapped to a tool instance; any other
    // state, or an unknown channel, gives null.
    val state = toolManager.value.model.value[channelId] as? ChannelState.HoldsInstalledTool ?: return null
    return fromDefaultVmoptions(state.toToolInstance())
  }

  override suspend fun fromDefaultVmoptions(toolInstance: ToolInstance): IntelliJLocalAddressInfo? {
    // Both the token and the port file are required, and the token is checked first, so a missing
    // token stops before any file read.
    val properties = extractFromVmOptions(toolInstance) ?: return null
    val token = properties.token ?: return null
    val portFile = properties.portFile ?: return null
    val port = readPortFile(portFile) ?: return null
    return addressInfo(port, token, portFile)
  }

  /**
   * Reads up to attempts times and waits timeout between failed reads, but not after the last one.
   * Only exceptions cause a retry: content that can't be parsed returns null at once. With
   * attempts = 5 and timeout = 20 ms, the total wait is at most 4 × 20 = 80 ms.
   */
  private suspend fun readPortFile(portFile: Path, attempts: Int = 1, timeout: Duration = 100.milliseconds): Int? {
    var lastException = null as Exception?
    for (i in 0 until attempts) {
      try {
        val rawPort = fileSystem.read(portFile) {
          readUtf8()
        }
        // Ports from 100 through 65535 are accepted. For example, "8080\n" trims to 8080, while
        // "80" or "70000" give null.
        val port = rawPort.trim().toIntOrNull()?.takeIf { it in 100..<65536 }
        if (port == null) {
          Logger.debug("Can't parse $portFile contents: $rawPort")
          return null
        }
        return port
      } catch (e: Exception) {
        lastException = e
        Logger.trace(e, "Can't read $portFile (attempt $i)")
        if (i < attempts - 1) {
          delay(timeout)
        }
      }
    }
    val message = "Can't read $portFile: giving up after $attempts attempts"
    // The last caught exception is logged when there is one; if attempts is 0 the loop never runs,
    // so only the message is logged.
    lastException?.let { Logger.debug(it, message) } ?: Logger.debug(message)
    return null
  }

  /**
   * Tools with no VM options path or no token are skipped. The first tool with a matching token
   * decides the result. A matching tool without a port file is skipped so that later tools can
   * still match, but if its port file can't be read, the search ends with null.
   */
  override suspend fun resolve(toolInstances: List<ToolInstance>, token: String): IntelliJLocalAddressInfo? {
    Logger.trace("Resolving tool for token $token")
    for (toolInstance in toolInstances) {
      val properties = extractFromVmOptions(toolInstance) ?: continue
      val propertyToken = properties.token ?: continue
      val portFile = properties.portFile
      if (token == propertyToken) {
        if (portFile == null) {
          Logger.debug(
            "Found matching tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}, " +
              "but it doesn't provide a port file"
          )
          continue
        }
        // Gives the port file more reads than the default single attempt, with short waits between
        // them.
        val port = readPortFile(portFile, attempts = 5, timeout = 20.milliseconds)
        if (port != null) {
          Logger.debug("Resolved tool for token $token: ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
          return addressInfo(port, token, portFile)
        } else {
          Logger.debug(
            "Resolved tool for token $token: ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}, " +
              "but couldn't read port file"
          )
          return null
        }
      }
    }
    return null
  }

  private fun addressInfo(port: Int, token: String, portFile: Path) =
    IntelliJLocalAddressInfo("http://127.0.0.1:$port", token, portFile.lastModified())

  private fun Path.lastModified(): Instant {
    return try {
      // A missing file or a missing timestamp gives 0 epoch milliseconds; a thrown exception falls
      // back to Instant.EPOCH instead.
      val epochMillis = fileSystem.metadataOrNull(this)?.lastModifiedAtMillis ?: 0L
      Instant.fromEpochMilliseconds(epochMillis)
    } catch (e: Exception) {
      Logger.trace(e, "Couldn't read metadata for $this")
      Instant.EPOCH
    }
  }

  private suspend fun extractFromVmOptions(toolInstance: ToolInstance): VmProperties? {
    val vmoptions = toolInstance.vmoptionsPath
    val displayName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)
    if (vmoptions == null) {
      Logger.trace("Can't resolve VM options path for $displayName")
      return null
    }
    Logger.trace("Reading VM options from $vmoptions for $displayName")
    val provider = vmOptionsManager.createProvider(vmoptions)
    // Blank values count as absent. Both properties are read even when the token is missing, so
    // each caller decides which one it needs.
    val token = provider.getSystemProperty("toolbox.notification.token")?.value?.nullIfBlank
    if (token == null) {
      Logger.trace("No toolbox.notification.token property for $displayName")
    }
    val portFile = provider.getSystemProperty("toolbox.notification.portFile")?.value?.nullIfBlank?.toPath()
    if (portFile == null) {
      Logger.trace("No toolbox.notification.portFile property for $displayName")
    }
    return VmProperties(token, portFile)
  }

  /**
   * Either field may be null; extractFromVmOptions returns null only when the VM options path
   * can't be resolved.
   */
  private data class VmProperties(
    val token: String?,
    val portFile: Path?,
  )
}
