package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.toolbox.platform.tools.ToolId

import kotlinx.serialization.DeserializationStrategy

interface InstallationInfoProvider {
    /**
     * The older providers name their tool by id alone (a stable channel), the newer ones by
     * [toolIdentity]; each provider overrides one of the two.
     */
    val toolId: ToolId
        get() = toolIdentity.id
    val toolIdentity: ToolIdentity
        get() = ToolIdentity(toolId)

    /**
     * @see [VsCodeProductInfo]
     */
    val deserializer: DeserializationStrategy<VsCodeLikeProductInfo>

    val startupWmClassPrefix: String

    /**
     * Defaults to the installed command alone; providers override this to probe more install
     * layouts.
     */
    val detectedLaunchCommands: List<String>
        get() = listOf(installedLaunchCommand)
    /**
     * A null installedCliCommand yields an empty list, not a list holding null.
     */
    val detectedCliCommands: List<String>
        get() = listOfNotNull(installedCliCommand)

    val installedLaunchCommand: String
    val installedCliCommand: String?

    /**
     * Predefined icon to use for a specific tool.
     */
    val icon: String
        get() = "/resources/app/media/code-icon.svg"

    /**
     * Additional subpaths to scan for this tool.
     */
    val additionalSubpathsToScan: List<String>
        get() = emptyList()
}
