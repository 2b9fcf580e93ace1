/*
 * Declares a serializable launch method that holds the tool to install before the project is
 * opened.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class AvailableToolInstallAndOpenProject(
  override val id: LaunchMethodId,
  val toolId: ApplicationType,
) : LaunchMethod
