package com.intellij.station.comms.common.updates

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What an IDE asks about its own updates: to be told of them, or to have one installed.
 */
@Serializable
sealed interface IdeUpdatesRequest {
  @Serializable
  @SerialName("checkForUpdates")
  class CheckForUpdates : IdeUpdatesRequest

  @Serializable
  @SerialName("check")
  data object Check : IdeUpdatesRequest

  @Serializable
  @SerialName("installUpdate")
  class InstallUpdate : IdeUpdatesRequest

  @Serializable
  @SerialName("install")
  data object Install : IdeUpdatesRequest
}

@Serializable
data class UpdateInfo(val displayName: String, val version: String)

/**
 * The update state of the IDE's tool, sent whenever it changes.
 */
@Serializable
sealed interface IdeUpdatesResponse {
  @Serializable
  @SerialName("noUpdates")
  data object NoUpdates : IdeUpdatesResponse

  @Serializable
  @SerialName("available")
  data class UpdateAvailable(val update: UpdateInfo) : IdeUpdatesResponse

  @Serializable
  @SerialName("downloading")
  data class UpdateDownloading(val update: UpdateInfo) : IdeUpdatesResponse

  @Serializable
  @SerialName("readyToInstall")
  data class UpdateReadyToInstall(val update: UpdateInfo) : IdeUpdatesResponse
}

object IdeUpdatesMetaInfo : KotlinServiceMetaInfo<IdeUpdatesRequest, IdeUpdatesResponse>(IdeUpdatesRequest.serializer(), IdeUpdatesResponse.serializer()) {
  override val endpoint: String
    get() = "/ide/updates/v1"
}
