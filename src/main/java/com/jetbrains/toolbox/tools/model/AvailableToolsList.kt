/*
 * Immutable value types for a catalog of available tools, where each Tool entry carries identity,
 * display text, release and licensing details, and the list records which feed source it came
 * from.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.datetime.LocalDate

/**
 * A list of available Tools together with the feed source they came from.
 */
data class AvailableToolsList(
  val tools: List<Tool>,
  val feedSource: FeedSource = FeedSource.Undefined
) {

  companion object {
    /**
     * A shared instance with no tools and the feed source left at its Undefined default.
     */
    val empty = AvailableToolsList(emptyList())
  }

  /**
   * One catalog entry, with the latest stable build and version name held directly on the entry
   * rather than in a nested type.
   */
  data class Tool(
    val toolId: ToolId,
    val name: String,
    val icon: ImageId?,
    val vendor: String?,
    val description: String,
    val htmlDescription: String?,
    val launched: LocalDate?,
    val languages: List<SupportedLanguage>,
    val latestStableBuild: BuildNumber,
    val latestStableVersionName: String,
    val freshnessPeriod: FreshnessPeriod?,
    val licenseInfo: LicenseInfo?,
    val downloadSize: Long? = null,
    val vendorInstalled: Boolean = false,
  ) {
    object Factory {
    }
  }

  object Factory {
  }
}
