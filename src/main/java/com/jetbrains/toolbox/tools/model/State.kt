package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface State {
/**
 * Every state exposes a tool, even before installation starts.
 */
val tool: EphemeralTool

@Serializable
sealed interface UninitializedState : State

/**
 * Only the tool id and build number reach the placeholder tool.
 */
@Serializable
data class PrepareInstallation(
  @Serializable(with = ToolIdSerializer::class) val toolId: ToolId,
  val versionName: String?,
  @Serializable(with = BuildNumberSerializer::class) val buildNumber: BuildNumber,
  val source: InstallSource,
  @Serializable(with = OkioPathSerializer::class) val installationDirectory: Path?,
  val isUnmanaged: Boolean,
  val channelId: ChannelId
) : UninitializedState {
  // Built on each access so it is not part of the serialized form
  override val tool: EphemeralTool
    get() = InstallingTool(
      toolId = toolId,
      toolName = "",
      versionName = versionName.orEmpty(),
      buildNumber = buildNumber,
      ordinalBuildNumber = null,
      icon = null,
    )
}


/**
 * Everything comes from an already resolved ToolBuild, so the placeholder tool can carry the
 * build's version name.
 */
@Serializable
data class PrepareInstallationWithoutFeed(
  val toolBuild: ToolBuild,
  val isUnmanaged: Boolean,
  val channelId: ChannelId
) : UninitializedState {
  // Built on each access so it is not part of the serialized form
  override val tool: EphemeralTool
    get() = InstallingTool(
      toolId = toolBuild.tool.toolId,
      toolName = "",
      versionName = toolBuild.version.name,
      buildNumber = toolBuild.build.id,
      ordinalBuildNumber = null,
      icon = null,
    )
}


/**
 * Unlike the preparing states, this one keeps its tool as a stored property, so the tool is
 * serialized with it. It is both a terminal channel state and an uninitialized one.
 */
@Serializable
data class PrepareInstallationFailed(
  override val tool: EphemeralTool,
  @Polymorphic val reason: LocalizableString,
) : ChannelState.Terminal, UninitializedState

object Factory
}
