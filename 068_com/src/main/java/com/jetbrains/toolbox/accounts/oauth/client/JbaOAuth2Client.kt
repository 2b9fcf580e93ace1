/*
 * Builds the request parameters and endpoint URLs that the OAuth2ClientImpl base needs for an
 * authorization-code flow with a code verifier. The client id and default redirect URI appear in
 * the authorize, code-exchange and refresh parameters. State and code verifier are read from the
 * SecurityCodeProvider, so that one provider must serve the authorize request and the later code
 * exchange.
 */
package com.jetbrains.toolbox.accounts.oauth.client

class JbaOAuth2Client(
  authUrl: String,
  private val clientId: String,
  private val scopes: List<String> = sequenceOf("openid", "profile", "email", "offline_access").toList(),
  private val redirectUri: String = sequenceOf(
    "http", "://localhost",
    "F61530", "/oauth/callback"
  ).joinToString(""),
  private val manualRedirectUri: String = "http://localhost:*/oauth/callback",
  private val tokenUrl: String,
  private val refreshUrl: String = tokenUrl,
  private val securityCodeProvider: SecurityCodeProvider,
) :
  OAuth2ClientImpl(authUrl, "<app-id>", securityCodeProvider) {
  override fun getTokenUrl(): String {
    return tokenUrl
  }

  /**
   * Equals the token URL unless a separate refresh endpoint was passed.
   */
  override fun getRefreshUrl(): String {
    return refreshUrl
  }

  override fun authParams(): Map<String, String> {
    return mutableMapOf(
      "client_id" to clientId,
      "redirect_uri" to redirectUri,
      "response_type" to "code",
      "state" to securityCodeProvider.state,
      "scope" to scopes.joinToString(" ")
    )
  }

  /**
   * Hands the wildcard redirect URI to the base as an extra parameter.
   */
  fun getManualAuthUrl(): String {
    val additionalParams = mapOf("redirect_uri" to manualRedirectUri)
    return getAuthUrl(additionalParams)
  }

  override suspend fun getRefreshTokenParams(refreshToken: String): Map<String, String> {
    return mapOf(
      "grant_type" to "refresh_token",
      "redirect_uri" to redirectUri,
      "client_id" to clientId,
      "refresh_token" to refreshToken,
    )
  }

  override suspend fun getAccessTokenParams(code: String): Map<String, String> {
    return mapOf(
      "grant_type" to "authorization_code",
      "redirect_uri" to redirectUri,
      "client_id" to clientId,
      "code_verifier" to securityCodeProvider.codeVerifier,
      "code" to code,
      "state" to securityCodeProvider.state
    )
  }

  /**
   * Plain string equality, so the asterisk in the manual URI matches only itself.
   */
  override fun checkRedirectUri(redirectUri: String): Boolean =
    redirectUri == this.redirectUri || redirectUri == manualRedirectUri
}
