package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Typed reasons why a channel launch can fail. */
@Serializable(with = LaunchErrorCauseSerializer::class)
public sealed interface LaunchErrorCause {
  /**
   * Not enough disk space to download and extract the installation archive. [path] is the
   * filesystem path that was inspected for free space, or `null` when unavailable.
   */
  @Serializable
  @SerialName("notEnoughDiskSpace")
  public data class NotEnoughDiskSpace(
    val requiredBytes: Long,
    val availableBytes: Long,
    val path: String?,
  ) : LaunchErrorCause

  /** The installation archive could not be downloaded from [url] ([reason] may be `null` when unknown). */
  @Serializable
  @SerialName("downloadFailed")
  public data class DownloadFailed(
    val url: String,
    val reason: String?,
  ) : LaunchErrorCause

  /** Downloaded installation archive failed integrity verification. */
  @Serializable
  @SerialName("verificationFailed")
  public data object VerificationFailed : LaunchErrorCause

  /** No installation directory is available for extraction. */
  @Serializable
  @SerialName("noInstallationDirectory")
  public data object NoInstallationDirectory : LaunchErrorCause

  /** Could not write files to [path]. */
  @Serializable
  @SerialName("cannotWriteFiles")
  public data class CannotWriteFiles(val path: String) : LaunchErrorCause

  /** Could not remove files at [path]. */
  @Serializable
  @SerialName("cannotRemoveFiles")
  public data class CannotRemoveFiles(val path: String) : LaunchErrorCause

  /** Extracting files from the downloaded installation archive failed. */
  @Serializable
  @SerialName("extractionFailed")
  public data object ExtractionFailed : LaunchErrorCause

  /** Unable to create temporary directory ([reason] may be `null` when unknown). */
  @Serializable
  @SerialName("temporaryDirectoryFailed")
  public data class TemporaryDirectoryFailed(val reason: String?) : LaunchErrorCause

  /**
   * The build [toolId]:[buildNumber] was not found ([reason] may be `null` when unknown).
   */
  @Serializable
  @SerialName("buildNotFound")
  public data class BuildNotFound(
    val toolId: String,
    val buildNumber: String,
    val reason: String?,
  ) : LaunchErrorCause

  /** The tool referenced by channel [channelId] is not available. */
  @Serializable
  @SerialName("toolNotFound")
  public data class ToolNotFound(val channelId: String) : LaunchErrorCause

  /** The tool is already running. */
  @Serializable
  @SerialName("toolRunning")
  public data class ToolRunning(val toolName: String?, val version: String?) : LaunchErrorCause

  /** The channel is in a state ([status]) where launch cannot be started. */
  @Serializable
  @SerialName("channelBusy")
  public data class ChannelBusy(val status: String) : LaunchErrorCause

  /** The channel's installation is managed by host provisioning and cannot be launched here. */
  @Serializable
  @SerialName("managedByHostProvisioning")
  public data object ManagedByHostProvisioning : LaunchErrorCause

  /** The launch was cancelled. */
  @Serializable
  @SerialName("cancelled")
  public data object Cancelled : LaunchErrorCause

  /** The IDE did not become ready within [timeoutSeconds] seconds. */
  @Serializable
  @SerialName("readinessTimeout")
  public data class ReadinessTimeout(val timeoutSeconds: Long) : LaunchErrorCause

  /** The launch status stream was closed. */
  @Serializable
  @SerialName("statusStreamClosed")
  public data object StatusStreamClosed : LaunchErrorCause

  /** Installation directory no longer exists. */
  @Serializable
  @SerialName("installationNotFound")
  public data object InstallationNotFound : LaunchErrorCause

  /** Installation directory is not a recognized installation. */
  @Serializable
  @SerialName("installationBlocked")
  public data object InstallationBlocked : LaunchErrorCause

  /** Process start timed out before the IDE was up. */
  @Serializable
  @SerialName("launchTimeout")
  public data object LaunchTimeout : LaunchErrorCause

  /** Process exited before the IDE became ready. */
  @Serializable
  @SerialName("processExited")
  public data object ProcessExited : LaunchErrorCause

  /** Process start failed ([reason] may be `null` when unknown). */
  @Serializable
  @SerialName("processFailed")
  public data class ProcessFailed(val reason: String?) : LaunchErrorCause

  /** Process did not stop in time. */
  @Serializable
  @SerialName("stopTimeout")
  public data object StopTimeout : LaunchErrorCause

  /** Failure with no actionable typed cause ([reason] may be `null` when unknown). */
  @Serializable
  @SerialName("unclassified")
  public data class Unclassified(val reason: String?) : LaunchErrorCause

  /**
   * Fallback for a cause type this client does not know. [data] carries the full raw object so
   * callers can inspect or re-serialize it.
   */
  @Serializable(with = LaunchErrorCauseUnknownSerializer::class)
  @SerialName("unknown")
  public data class Unknown(val data: JsonObject) : LaunchErrorCause
}
