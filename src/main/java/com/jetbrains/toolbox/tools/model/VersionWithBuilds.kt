/*
 * Serializable pairing of a version with its builds, exposing the highest-id build.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionWithBuilds(val version: AvailableVersion, val builds: List<AvailableBuild>) {
  /**
   * Throws when builds is empty.
   */
  val latestBuild
    get() = builds.maxByOrNull { it.id }!!

  companion object

  object Factory
}
