package com.jetbrains.toolbox.educational.progress

import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One step of opening a course, sent as JSON to the page connected under the request's session:
 * `{"type":"<name>", ...fields}` (this tree's own wire form, see README).
 */
@Serializable
sealed class ProgressEvent {
  @Serializable
  @SerialName("Started")
  data object Started : ProgressEvent()

  @Serializable
  @SerialName("ToolInstallationStarted")
  data object ToolInstallationStarted : ProgressEvent()

  @Serializable
  @SerialName("ToolInstallation")
  data class ToolInstallation(val build: ToolBuild) : ProgressEvent()

  @Serializable
  @SerialName("ToolInstalledOrFound")
  data class ToolInstalledOrFound(val toolId: String, val versionName: String, val installed: Boolean) : ProgressEvent()

  @Serializable
  @SerialName("Configuring")
  data object Configuring : ProgressEvent()

  @Serializable
  @SerialName("Configured")
  data object Configured : ProgressEvent()

  @Serializable
  @SerialName("Error")
  data class Error(val kind: ErrorKind) : ProgressEvent()

  @Serializable
  @SerialName("Finished")
  data object Finished : ProgressEvent()

  @Serializable
  enum class ErrorKind {
    ToolNotFound,
    ToolInstallationFailed,
    ConfigurationFailed,
  }
}
