/*
 * Makes sure a tool instance's channel carries a DotDesktopFileChannelExtension whose .desktop
 * file name is present and has no whitespace. configure either rewrites the existing extensions in
 * place or appends a new one when none exists. New names take the tool's startupWmClass, or its
 * tool name if that is absent, then add a random UUID, with each whitespace character replaced by
 * a hyphen.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.linuxExtension
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import okio.Path.Companion.toPath

class DotDesktopFileNameGenerator : UniversalToolConfigurator(), OsIntegration {
    /**
     * Matches one whitespace character, so "My Tool" becomes "My-Tool" with one hyphen per space.
     */
    private val whiteSpaceRegex = """\s""".toRegex()

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        val newChannel = if (toolInstance.channel.extensions.any { it is DotDesktopFileChannelExtension }) {
            toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions.map { extension ->
                    if (extension is DotDesktopFileChannelExtension) {
                        // a missing name or one containing whitespace gets regenerated
                        if (extension.dotDesktopFileName?.toString()?.contains(whiteSpaceRegex) != false) {
                            // The random UUID keeps regenerated names distinct, for example
                            // "My-Tool-<uuid>.desktop".
                            DotDesktopFileChannelExtension(
                                "${toolInstance.tool.linuxExtension?.startupWmClass ?: toolInstance.tool.toolName}-${Uuid.random()}.desktop"
                                    .replace(whiteSpaceRegex, "-")
                                    .toPath(),
                            )
                        } else {
                            extension
                        }
                    } else {
                        extension
                    }
                }
            )
        } else {
            // With no extension present, one is appended, and the other extensions keep their
            // order.
            toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions + DotDesktopFileChannelExtension(
                    "${toolInstance.tool.linuxExtension?.startupWmClass ?: toolInstance.tool.toolName}-${Uuid.random()}.desktop"
                        .replace(whiteSpaceRegex, "-")
                        .toPath()
                )
            )
        }

        // Only the channel changes; the tool and other fields are carried over by copy.
        return toolInstance.copy(channel = newChannel)
    }
}
