package com.jetbrains.toolbox.platform.oauth

import com.jetbrains.toolbox.platform.oauth.protocol.OAuthErrorResponse

/**
 * The authorization flow failed: the callback was wrong or the token endpoint refused.
 *
 * @property statusCode HTTP status of the failed request, if any.
 * @property oAuthError The error body the server sent, if any.
 */
class OAuthFlowException(
  message: String,
  val statusCode: Int? = null,
  val oAuthError: OAuthErrorResponse? = null,
) : RuntimeException(message)
