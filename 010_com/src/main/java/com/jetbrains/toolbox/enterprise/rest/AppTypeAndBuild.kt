/*
 * Serializable value pairing an application type with a build number, with equality and hashing
 * over both fields so it can serve as a map key.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
class AppTypeAndBuild private constructor(
  val appType: ApplicationType,
  val build: BuildNumber,
) {
  override fun toString(): String = "AppTypeAndBuild(appType=$appType, build=$build)"

  override fun hashCode(): Int {
    var result = appType.hashCode()
    // Uses the usual 31-multiplier combination, so equal appType and build always give equal
    // hashes, as equals requires.
    result = result * 31 + build.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AppTypeAndBuild) return false
    if (appType != other.appType) return false
    if (build != other.build) return false
    return true
  }
}
