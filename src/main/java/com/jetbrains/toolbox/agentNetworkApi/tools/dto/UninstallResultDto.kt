/*
 * Models each outcome of an uninstall request as a sealed hierarchy that kotlinx.serialization can
 * encode, so callers can branch over every case in a when. Every case overrides toString with a
 * short readable message, and Blocked and the two failure cases put their text field into it.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.os.process.serialization.PidSerializer
import kotlinx.serialization.Serializable

/**
 * Serializable result of an uninstall request.
 */
@Serializable
sealed interface UninstallResultDto {
  @Serializable
  data object Success : UninstallResultDto {
    override fun toString(): String = "Success"
  }

  /**
   * toString returns only Running, so the process list is seen only by reading the processes
   * field.
   */
  @Serializable
  data class Running(val processes: List<Process>) : UninstallResultDto {
    /**
     * One process from the running set; pid is encoded through PidSerializer, while name and
     * executablePath may be null.
     */
    @Serializable
    data class Process(
      @Serializable(PidSerializer::class) val pid: Pid,
      val name: String?,
      val executablePath: String?,
      val fromToolDirectory: Boolean,
    )

    override fun toString(): String = "Running"
  }

  @Serializable data class Blocked(val by: String) : UninstallResultDto {
    override fun toString() = "Blocked by $by"
  }

  @Serializable data object NotSupported : UninstallResultDto {
    override fun toString() = "Uninstaller does not support this tool"
  }

  @Serializable data object UninstallerUnavailable : UninstallResultDto {
    override fun toString() = "Uninstaller is unavailable"
  }

  @Serializable data object UninstallerStarted : UninstallResultDto {
    override fun toString() = "Uninstaller started"
  }

  @Serializable data object DirectoryIsNotWritable : UninstallResultDto {
    override fun toString() = "Tool directory is not writable"
  }

  @Serializable data class UninstallerProcessFailure(val reason: String) : UninstallResultDto {
    override fun toString() = "Uninstaller process failure: $reason"
  }

  @Serializable
  data class UnknownFailure(val reason: String) : UninstallResultDto {
    override fun toString(): String = "Failed to uninstall: $reason"
  }
}
