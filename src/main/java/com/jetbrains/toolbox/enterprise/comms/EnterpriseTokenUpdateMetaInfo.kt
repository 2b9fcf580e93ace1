/*
 * Declares a typed service contract that binds a fixed endpoint path to a serializable
 * token-update request and its outcome response, handing both serializers to the base class.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

/**
 * Service meta info for enterprise token updates.
 */
object EnterpriseTokenUpdateMetaInfo :
  KotlinServiceMetaInfo<EnterpriseTokenUpdateMetaInfo.Request, EnterpriseTokenUpdateMetaInfo.Response>(
    Request.serializer(),
    Response.serializer()
  ) {
  override val endpoint: String
    get() = "/enterprise/v1/token"

  /**
   * Only the server URL and the two tokens must be supplied; the token type falls back to
   * "Bearer", and expiry and scope may stay null.
   */
  @Serializable
  data class Request(
    val tbeServerUrl: String,
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String = "Bearer",
    val expiresAtEpochSeconds: Long? = null,
    val scope: String? = null
  )

  /**
   * Every field has a default, so a reply that leaves fields out still decodes, and an empty reply
   * reads as OTHER_ERROR rather than success.
   */
  @Serializable
  data class Response(
    val status: Status = Status.OTHER_ERROR,
    val tbeServerUrl: String? = null,
    val companyName: String? = null,
    val isAdminLevel: Boolean = false,
    val message: String? = null
  ) {
    @Serializable
    enum class Status {
      TOKEN_UPDATED,
      NOT_IN_ORGANIZATION,
      ORGANIZATION_MISMATCH,
      OTHER_ERROR
    }
  }
}
