/*
 * Fills in the IntelliJ extension of a tool being installed, using the properties of the build
 * being installed. The tool is returned unchanged when its extension already has default config
 * directories or when the build has no IntelliJ properties. Otherwise the existing IntelliJ
 * extensions are rewritten, or a new one is appended, and a copy of the tool is returned. The
 * installer reports high priority.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller

internal class IntelliJToolInstaller : ToolInstaller {
    override suspend fun install(
        installedTool: InstalledTool,
        channelState: ChannelState.Installing
    ): InstalledTool {
        // Config directories that are already set win, so they are never replaced from the build.
        if (
            installedTool
                .intellijExtension
                ?.defaultConfigDirectories != null
        ) {
            return installedTool
        }
        val intellijProperties = channelState.build.build.intelliJProperties ?: return installedTool
        val intellijToolProperties = channelState.build.tool.intelliJProperties

        if (installedTool.extensions.any { it is IntelliJToolExtension }) {
            if (installedTool.extensions.none { it is IntelliJToolExtension }) {
                return installedTool.copy(
                    extensions = installedTool.extensions +
                            listOfNotNull(
                                IntelliJToolExtension(
                                    defaultConfigDirectories = intellijProperties.defaultConfigDirectories,
                                    productCode = intellijToolProperties?.productCode
                                )
                            )
                )
            }
            return installedTool.copy(
                extensions = installedTool.extensions.mapNotNull {
                    // A product code already on the extension is kept, and the tool-level code is
                    // used only when it is null; the directories always come from the build.
                    if (it !is IntelliJToolExtension) it else IntelliJToolExtension(
                        defaultConfigDirectories = intellijProperties.defaultConfigDirectories,
                        productCode = it.productCode ?: intellijToolProperties?.productCode
                    )
                }
            )
        }
        // When no IntelliJ extension exists yet, one is appended with the build's directories and
        // the tool-level product code, which may be null.
        return installedTool.copy(
            extensions = installedTool.extensions +
                    IntelliJToolExtension(
                        defaultConfigDirectories = intellijProperties.defaultConfigDirectories,
                        productCode = intellijToolProperties?.productCode
                    )
        )
    }

    override val priority: ToolInstaller.Priority
        get() = ToolInstaller.Priority.HIGH
}
