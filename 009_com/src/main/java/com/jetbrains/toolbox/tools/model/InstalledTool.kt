package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import okio.Path

/**
 * Details for a tool that has been locally installed.
 *
 * @param versionName Display name for the version of the tool installed; e.g. "2024.1" or "1.0"
 * @param buildNumber Build number of the tool installed; e.g. "241.2345"
 * @param launchCommand Path to launch script.
 * @param launchArguments String arguments passed to [launchCommand]
 * @param javaPath Java path.
 * @param propertiesDetected Determines if the user has manually editable properties.
 * @param fileAssociationsSupport optionally contains information if the tool should be associated with certain file types
 * @param postInstall Actions performed after tool install
 * @param preUninstall Actions performed before tool uninstall
 * @param childTools Optionally associated child tool entries
 * @param extensions Optionally associated extensions
 */
@Serializable
data class InstalledTool(
    override val toolId: ApplicationType,
    override val toolName: String,
    override val icon: ImageData?,
    override val versionName: String,
    val majorVersion: ApplicationMajorVersion?,
    override val buildNumber: BuildNumber,
    @Serializable(OkioPathSerializer::class) val launchCommand: Path?,
    val launchArguments: List<String> = emptyList(),
    @Serializable(OkioPathSerializer::class) val javaPath: Path?,
    val propertiesDetected: Boolean,
    val fileAssociationsSupport: FileAssociationsSupport? = null,
    val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
    @Transient
    val childTools: List<ChildTool> = emptyList(),
    override val extensions: List<ToolExtension> = emptyList(),
) : EphemeralTool {
    object Factory {

    }
}
