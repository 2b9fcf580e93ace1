/*
 * Builds the loopback address and token for an IDE's local notification endpoint from two system
 * properties in its vmoptions file. One property holds the token; the other names a file holding
 * the port. Any missing, blank, invalid or unreadable piece yields null rather than an error.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

class IntelliJLocalAddressInfoProviderImpl(
        private val vmOptionsManager: VmOptionsManager,
        private val fileSystem: FileSystem
) : IntelliJLocalAddressInfoProvider {
    override fun fromDefaultVmoptions(toolInstance: ToolInstance): IntelliJLocalAddressInfo? {
        val vmOptionsPath = toolInstance.vmoptionsPath?: return null
        val vmOptions = vmOptionsManager.createEditor(vmOptionsPath)

        val token = vmOptions.getSystemProperty("toolbox.notification.token")?.value
            ?.takeIf { it.isNotBlank() }
            ?: return null

        val portFilePath = vmOptions.getSystemProperty("toolbox.notification.portFile")?.value
            ?.takeIf { it.isNotBlank() }
            ?.toPath()
            ?: return null

        // The trimmed content must be an integer in 100..65535: "63342\n" gives 63342, while "80"
        // or "abc" gives null. The return inside use leaves the whole function after closing the
        // source.
        val port = try {
            fileSystem.source(portFilePath).buffer().use { source ->
                source.readUtf8().trim()
                    .toIntOrNull()
                    ?.takeIf { it in 100 until 65536 }
                    ?: return null
            }
        } catch (e: Exception) {
            // Read failures, such as a missing port file, count as no port.
            return null
        }

        return IntelliJLocalAddressInfo(
            addressUrl = "http://127.0.0.1:$port",
            token = token,
            lastModifiedAt = fileSystem
                .metadataOrNull(portFilePath)
                ?.lastModifiedAtMillis
                ?.let(Instant::fromEpochMilliseconds)
                ?: Instant.fromEpochMilliseconds(0L),
        )
    }
}
