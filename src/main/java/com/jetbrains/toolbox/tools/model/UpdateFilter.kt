package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.serialization.Serializable

/**
 * Which builds a channel updates to: builds of [toolId] of at least [quality], within the
 * major [version] when one is kept, except the [skipped] builds and a [failedUpdate] that is
 * still postponed.
 */
@Serializable
data class UpdateFilter(
  val toolId: ToolId? = null,
  val quality: ApplicationQuality = defaultApplicationQuality,
  val version: ApplicationMajorVersion? = null,
  val skipped: Set<BuildNumber> = emptySet(),
  val failedUpdate: FailedUpdate? = null,
) {
  /** A version of at least [quality], of the kept major [version] when there is one. */
  fun versionFilter(availableVersion: AvailableVersion): Boolean =
    availableVersion.quality.order <= quality.order && (version == null || availableVersion.majorVersion == version)

  /** The builds an update goes to: any but the [skipped] ones. */
  fun defaultUpdateFilter(build: AvailableBuild): Boolean = build.id !in skipped

  /** The builds the user skipped, offered as the skipped update. */
  fun skippedBuildFilter(build: AvailableBuild): Boolean = build.id in skipped
}
