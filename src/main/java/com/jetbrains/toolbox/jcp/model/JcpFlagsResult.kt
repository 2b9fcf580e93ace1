/*
 * Models a flags fetch outcome: either per-organization flag lists on success, or exactly one
 * failure reason from a fixed set.
 */
package com.jetbrains.toolbox.jcp.model

sealed interface JcpFlagsResult {
  data class Success(val organizations: List<OrgFlags>) : JcpFlagsResult

  data class Failure(val reason: Reason) : JcpFlagsResult {

    enum class Reason {

      BASE_URL_FETCH_FAILED,

      TOKEN_EXCHANGE_FAILED,

      ORGS_USER_INFO_FETCH_FAILED,

      UNAUTHORIZED,

      NETWORK,

      SERVER_ERROR,

      INVALID_RESPONSE,
    }
  }
}
