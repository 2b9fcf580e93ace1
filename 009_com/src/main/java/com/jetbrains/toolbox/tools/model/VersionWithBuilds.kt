/*
 * Pairs a version with its builds; getLatestBuild returns the highest-id build and throws when
 * builds is empty.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionWithBuilds(
  val version: AvailableVersion,
  val builds: List<AvailableBuild>
) {

  fun getLatestBuild(): AvailableBuild {
    return builds.maxByOrNull { it.id }!!
  }

  object Factory
}
