package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.api.core.auth.ContentType

/**
 * Configuration for the different steps of authentication and token refreshing process.
 */
data class AuthConfiguration(

  /**
   * Url parameters required for initial authentication.
   */
  val authParams: Map<String, String>,

  /**
   * Url parameters required for token exchange.
   */
  val tokenParams: Map<String, String>,


  /**
   * The authorization URL (without the parameters provided separately)
   */
  val authUrl: String,

  /**
   * The callback url configured for the auth step
   */
  val redirectUrl: String? = null,

  /**
   * The token url (without the parameters provided separately)
   */
  val tokenUrl: String,

  /**
   * Manually enter the token from OAuth flow
   */
  val manual: Boolean = false,

  /**
   * Control how to continue after the auth flow is done.
   */
  val landingAction: AuthLandingAction = AuthLandingAction.SHOW_SNACKBAR,

  /**
   * Configuration for endpoints
   */
  val baseUrl: String,

  /**
   * Header for accessing resources
   */
  val authHeader: String? = null,

  /**
   * Name of the query param used to code challenge. Defaults to code_challenge (for PKCE).
   */
  val codeChallengeParamName: String = "code_challenge",

  /**
   * Name of the code challenge method. Defaults to S256 (for PKCE).
   */
  val codeChallengeMethod: String? = "S256",

  /**
   * The code verifier param's name. Defaults to code_verifier (for PKCE)
   */
  val verifierParamName: String = "code_verifier",

  /**
   * The content type
   */
  val contentType: ContentType = ContentType.FORM_URL_ENCODED,

  /**
   * Request ID to keep track of requests in logs
   */
  val requestId: String? = null
)
