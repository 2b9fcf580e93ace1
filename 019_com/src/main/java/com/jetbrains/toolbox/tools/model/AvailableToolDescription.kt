/*
 * Describes an available tool for display: its description text, home URL, optional extra links
 * and current stable version.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.platform.build.number.BuildNumber

data class AvailableToolDescription(
    val description: String,
    val homeUrl: String,
    val additionalLinks: List<ProductOverviewAdditionalLink>?,
    val stableVersion: StableVersion,
) {
    /**
     * Pairs the stable version's name with the number of its latest build.
     */
    data class StableVersion(val name: String, val latestBuild: BuildNumber)
}
