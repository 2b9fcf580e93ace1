package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/**
 * Asks an IDE to exit, without asking the user when [force], then to start again when
 * [restartIde], after installing a pending update when [updateIfAvailable].
 */
@Serializable
data class IdeExitRequest(val force: Boolean, val restartIde: Boolean, val updateIfAvailable: Boolean)

object IdeExitService : KotlinServiceMetaInfo<IdeExitRequest, Unit>(IdeExitRequest.serializer(), Unit.serializer()) {
  override val endpoint: String
    get() = "/ide/exit/v1"
}

/**
 * Asks an IDE to bring its window to the front.
 */
object RequestFocusMetaInfo : KotlinServiceMetaInfo<RequestFocusMetaInfo.FocusRequest, Unit>(FocusRequest.serializer(), Unit.serializer()) {
  override val endpoint: String
    get() = "/ide/focus/v1"

  @Serializable
  data class FocusRequest(val requestFocus: Boolean)
}

/**
 * An IDE asks the station to show its project popup at a point of the screen.
 */
@Serializable
data class ProjectPopupRequest(val positionX: Int, val positionY: Int)

object ProjectPopupService : KotlinServiceMetaInfo<ProjectPopupRequest, Unit>(ProjectPopupRequest.serializer(), Unit.serializer()) {
  override val endpoint: String
    get() = "/toolbox/project-popup/v1"
}

/**
 * Whether a product is installed, and installing one: each request gets the response of its kind.
 */
@Serializable
sealed interface ProductInstallMessage {
  @Serializable
  @SerialName("check")
  data class ProductCheckRequest(val productId: String) : ProductInstallMessage

  @Serializable
  @SerialName("checkResult")
  data class ProductCheckResponse(val installed: Boolean, val version: String?, val buildNumber: String?) : ProductInstallMessage

  /**
   * Installs [productId], in [version] and [buildNumber] when given (else the latest), places the
   * main window at [windowPos], and starts the tool afterwards when [openTool].
   */
  @Serializable
  @SerialName("install")
  data class InstallRequest(
    val productId: String,
    val version: String? = null,
    val buildNumber: String? = null,
    val windowPos: WindowPosition,
    val openTool: Boolean = false,
  ) : ProductInstallMessage

  @Serializable
  @SerialName("installResult")
  data class InstallResponse(val success: Boolean, val errorMessage: String? = null) : ProductInstallMessage

  @Serializable
  data class WindowPosition(val x: Int, val y: Int, val width: Int, val height: Int)
}

object ProductInstallService : KotlinServiceMetaInfo<ProductInstallMessage, ProductInstallMessage>(ProductInstallMessage.serializer(), ProductInstallMessage.serializer()) {
  override val endpoint: String
    get() = "/toolbox/product-install/v1"
}
