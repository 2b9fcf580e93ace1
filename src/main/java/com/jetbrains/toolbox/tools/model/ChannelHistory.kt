package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The build history of a channel.
 *
 * @param builds is a list of product build numbers recorded for the channel.
 * @param toolBuilds is a list of tool builds recorded for the channel.
 * @param source is where the installation came from.
 * @param installedAt is a timestamp of the installation, [Instant.DISTANT_PAST] when unknown.
 */
@Serializable
data class ChannelHistory(
  val builds: List<BuildNumber> = emptyList(),
  val toolBuilds: List<ToolBuild> = emptyList(),
  val source: InstallSource = InstallSource.Unknown,
  val installedAt: Instant = Instant.DISTANT_PAST,
) {
  /**
   * Nested object with no state; it is not a constructor property, so it adds nothing to the
   * serialized form of a ChannelHistory.
   */
  object Factory
}
