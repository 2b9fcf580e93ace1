package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails when either is missing; ApplicationType and
 * BuildNumber must be serializable too.
 */
@Serializable
/**
 * A data class pairing a tool type with a build number.
 * 
 * @property appType The type of the application/tool
 * @property build The build number of the tool
 */
data class AutoInstalledToolV2(
  val appType: ApplicationType,
  val build: BuildNumber,
)
