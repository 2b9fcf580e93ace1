/*
 * Describes one installed tool as a kotlinx.serialization data class that implements
 * EphemeralTool, so it can be written out and read back. Custom serializers handle the tool id,
 * image ids, build numbers and okio paths. Fields with defaults may be missing from the input and
 * still decode. Changed instances come from the data class copy().
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.feed.RevisionInfo
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonNames
import okio.Path

@Serializable
data class InstalledTool(
    override val toolId: @Serializable(with = ToolIdSerializer::class) ToolId,
    override val toolName: String,
    override val icon: @Serializable(with = PersistentImageIdSerializer::class) ImageId?,
    val bundledIcon: @Serializable(with = PersistentImageIdSerializer::class) ImageId? = null,
    override val versionName: String,
    val majorVersion: ApplicationMajorVersion?,
    val majorVersionReleaseDate: LocalDate? = null,
    val salesCode: String? = null,
    override val buildNumber: @Serializable(with = BuildNumberSerializer::class) BuildNumber,
    override val ordinalBuildNumber: @Serializable(with = BuildNumberSerializer::class) BuildNumber?,
    val revisionInfo: RevisionInfo? = null,
    @JsonNames("launchCommand")
    val launchCommandDefault: @Serializable(with = OkioPathSerializer::class) Path?,
    @JsonNames("launchArguments")
    val launchArgumentsDefault: List<String> = emptyList(),
    val cliCommandDefault: @Serializable(with = OkioPathSerializer::class) Path? = null,
    val supportsRemoteDevelopment: Boolean?,
    val javaPath: @Serializable(with = OkioPathSerializer::class) Path?,
    val propertiesDetected: Boolean,
    val fileAssociationsSupport: FileAssociationsSupport? = null,
    val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
    @Transient
    val childTools: List<ChildTool> = emptyList(),
    override val extensions: List<ToolExtension> = emptyList(),
    /** Set for tools whose installer updates them in place (Inno Setup). */
    val isInPlaceUpdateEnabled: Boolean = false,
) : EphemeralTool {
    // Declares no members, and being internal it is visible only within this module.
    internal object Factory
}
