/*
 * Resolves the loopback address and access token of an IntelliJ IDE's local server for
 * notifications. It gets them either from the IDE's VM options, where a token property and a
 * port-file path property are read and the port is parsed from that file, or straight from a live
 * IDE connection. The VM-options path runs through extractFromVmOptions, then readPortFile, then
 * Path.lastModified, and addressInfo builds the result. Any missing piece or failed read yields
 * null and a log entry instead of an exception.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.common.datetime.EPOCH
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger
import java.io.IOException

class IntelliJLocalAddressInfoProviderImpl(
    private val vmOptionsManager: VmOptionsManager,
    private val vmOptionsUtil: VmOptionsUtil,
    private val fileSystem: FileSystem,
) : IntelliJLocalAddressInfoProvider {

    override suspend fun fromDefaultVmoptions(toolInstance: ToolInstance): IntelliJLocalAddressInfo? {
        // Stops with null when no VM options path resolves, then again when either property is
        // absent; extractFromVmOptions has already logged which one.
        val properties = extractFromVmOptions(toolInstance) ?: return null
        val token = properties.token ?: return null
        val portFile = properties.portFile ?: return null
        // Any failure reading the port file gives null. An IOException logs only its message,
        // while any other exception logs the full stack trace.
        val port = try {
            readPortFile(portFile) ?: return null
        } catch (e: IOException) {
            Logger.trace("Couldn't read port file at '$portFile': ${e.message}")
            return null
        } catch (e: Exception) {
            Logger.trace(e, "Couldn't read port file at '$portFile'")
            return null
        }
        // The port file's modification time is stored with the address, and it falls back to EPOCH
        // when metadata can't be read.
        return addressInfo(port, token, portFile.lastModified())
    }

    /**
     * There is no port file on this path, so lastModified keeps its EPOCH default.
     */
    override suspend fun fromIdeConnection(ideConnection: IdeConnection): IntelliJLocalAddressInfo? =
        ideConnection.intelliJToolInformation?.let { info ->
            addressInfo(info.builtInServerPort, info.toolboxNotificationToken)
        }

    /**
     * Читает номер порта из файла; возвращает null, если содержимое не является допустимым портом.
     */
    private fun readPortFile(portFile: Path): Int? {
        // Reads the whole file as UTF-8 and closes the source through use.
        val rawPort = fileSystem.source(portFile).buffer().use { it.readUtf8() }
        // Only ports from 100 to 65535 are accepted. For example, " 63342\n" trims to 63342 and
        // passes, "80" fails the range check, and "abc" fails to parse; both failures log and
        // return null.
        return rawPort.trim().toIntOrNull()?.takeIf { it in 100 until 65536 }
            ?: run {
                Logger.debug("Can't parse $portFile contents: $rawPort")
                null
            }
    }

    private fun addressInfo(
        port: Int,
        token: String,
        lastModified: Instant = Instant.EPOCH,
    ): IntelliJLocalAddressInfo =
        IntelliJLocalAddressInfo(
            address = "http://127.0.0.1:$port",
            token = token,
            lastModified = lastModified,
        )

    /**
     * A null lastModifiedAtMillis makes !! throw, and that exception is caught here like any
     * other, so the result becomes EPOCH.
     */
    private fun Path.lastModified(): Instant =
        try {
            Instant.fromEpochMilliseconds(
                fileSystem.metadata(this).lastModifiedAtMillis!!
            )
        } catch (e: Exception) {
            Logger.trace(e, "Couldn't read metadata for $this")
            Instant.EPOCH
        }

    private suspend fun extractFromVmOptions(tool: ToolInstance): VmProperties? {
        val vmoptionsPath = vmOptionsUtil.vmoptionsPath(tool)
        val toolDescription = tool.channel.displayNameWithVersion(tool.tool)
        if (vmoptionsPath == null) {
            Logger.trace("Can't resolve VM options path for $toolDescription")
            return null
        }
        Logger.trace("Reading VM options from $vmoptionsPath for $toolDescription")

        val vmOptions = vmOptionsManager.createProvider(vmoptionsPath)
        val token = vmOptions.getSystemProperty("toolbox.notification.token")?.value?.nullIfBlank
        if (token == null) {
            Logger.trace("No toolbox.notification.token property for $toolDescription")
        }
        // Both properties are looked up even when the token is missing, so each absent property
        // gets its own log line.
        val portFile = vmOptions.getSystemProperty("toolbox.notification.portFile")?.value?.nullIfBlank?.toPath()
        if (portFile == null) {
            Logger.trace("No toolbox.notification.portFile property for $toolDescription")
        }
        return VmProperties(token, portFile)
    }

    /**
     * Either field may be null, and fromDefaultVmoptions returns null if either one is.
     */
    private data class VmProperties(val token: String?, val portFile: Path?)
}
