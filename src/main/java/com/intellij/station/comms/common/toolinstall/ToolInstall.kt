package com.intellij.station.comms.common.toolinstall

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

/**
 * An IDE asks the station to open [pathToOpen] with the tool of [productCode], installing it
 * first if needed.
 */
@Serializable
data class ToolInstallRequest(val productCode: String, val pathToOpen: String)

/**
 * Whether the request was taken; the progress comes to the IDE as notifications.
 */
@Serializable
data class ToolInstallResponse(val accepted: Boolean)

object ToolInstallMetaInfo : KotlinServiceMetaInfo<ToolInstallRequest, ToolInstallResponse>(ToolInstallRequest.serializer(), ToolInstallResponse.serializer()) {
  override val endpoint: String
    get() = "/tool-install/v1"
}
