/*
 * Holds the serializable record of one installed tool as an EphemeralTool, with its identity,
 * version, build numbers, launch defaults and install hooks. kotlinx.serialization turns it to and
 * from text, and okio paths go through OkioPathSerializer.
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
import kotlinx.serialization.json.JsonNames
import okio.Path

/**
 * When decoding JSON, launchCommandDefault and launchArgumentsDefault also accept the keys
 * launchCommand and launchArguments. childTools is never written and decodes as an empty list.
 * Fields with defaults may be absent from the input.
 */
@Serializable
data class InstalledTool(
  override val toolId: ApplicationType,
  override val toolName: String,
  override val icon: ImageData?,
  val bundledIcon: ImageData? = null,
  override val versionName: String,
  val majorVersion: ApplicationMajorVersion?,
  override val buildNumber: BuildNumber,
  override val ordinalBuildNumber: BuildNumber?,
  @Serializable(with = OkioPathSerializer::class)
  @JsonNames("launchCommand")
  val launchCommandDefault: Path?,
  @JsonNames("launchArguments") val launchArgumentsDefault: List<String> = listOf(),
  val supportsRemoteDevelopment: Boolean?,
  @Serializable(with = OkioPathSerializer::class)
  val javaPath: Path?,
  val propertiesDetected: Boolean,
  val fileAssociationsSupport: FileAssociationsSupport? = null,
  val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
  val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
  @Transient
  val childTools: List<ChildTool> = listOf(),
  override val extensions: List<ToolExtension> = listOf()
) : EphemeralTool {
  /**
   * A plain nested object with no members, reached as InstalledTool.Factory rather than as a
   * companion.
   */
  object Factory
}
