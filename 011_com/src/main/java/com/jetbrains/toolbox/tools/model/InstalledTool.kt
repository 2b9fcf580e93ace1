/*
 * Holds the serializable record of a locally installed tool: its identity, name and icon, version
 * and build, the paths and arguments used to launch it and its client, the Java path, and the
 * actions run after install and before uninstall. It implements EphemeralTool by overriding the
 * id, name, icon, version, build number and extensions. kotlinx.serialization encodes every
 * property except childTools, which is @Transient, so a decoded copy always has an empty
 * childTools list.
 */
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
 * Path properties go through OkioPathSerializer; properties with defaults take those defaults when
 * absent from decoded input.
 */
@Serializable
data class InstalledTool(
    override val toolId: ApplicationType,
    override val toolName: String,
    override val icon: ImageData?,

    override val versionName: String,
    val majorVersion: ApplicationMajorVersion?,
    override val buildNumber: BuildNumber,

    @Serializable(with = OkioPathSerializer::class)
    val launchCommand: Path?,
    val launchArguments: List<String> = listOf(),

    @Serializable(with = OkioPathSerializer::class)
    val clientLaunchCommand: Path? = null,

    val supportsRemoteDevelopment: Boolean?,
    @Serializable(with = OkioPathSerializer::class)
    val javaPath: Path?,
    val propertiesDetected: Boolean,
    val fileAssociationsSupport: FileAssociationsSupport? = null,
    val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
    @Transient val childTools: List<ChildTool> = listOf(),
    override val extensions: List<ToolExtension> = listOf()
) : EphemeralTool {
    /**
     * Empty nested object that declares no members of its own.
     */
    object Factory
}
