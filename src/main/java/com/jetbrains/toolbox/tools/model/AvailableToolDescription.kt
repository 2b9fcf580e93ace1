/*
 * Immutable value types describing an installable tool: its text, home page, optional extra links
 * and icon, and its stable release.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId

data class AvailableToolDescription(
  val description: String,

  val homeUrl: String,
  val additionalLinks: List<ProductOverviewAdditionalLink>?,
  val stableVersion: StableVersion,
  val icon: ImageId? = null
) {
  /**
   * Stable release details, where the download size may be unknown (null) and vendorInstalled
   * defaults to false.
   */
  data class StableVersion(
    val name: String,
    val latestBuild: BuildNumber,
    val downloadSize: Long? = null,
    val vendorInstalled: Boolean = false,
  )
}
