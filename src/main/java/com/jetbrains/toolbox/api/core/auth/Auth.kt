package com.jetbrains.toolbox.api.core.auth

/**
 * An account of a plugin's own kind, kept by the host.
 */
interface Account {
  /**
   * Unique among the plugin's accounts.
   */
  val id: String
}

/**
 * A token the host obtained for an account.
 */
interface OAuthToken {
  /**
   * The value of the Authorization header that carries this token.
   */
  fun getAuthorizationHeader(): String
}

/**
 * How the token request is sent.
 */
enum class ContentType {
  FORM_URL_ENCODED,
  JSON,
}

/**
 * The OAuth endpoints and parameters of a plugin's sign-in.
 */
class AuthConfiguration(
  val authParams: Map<String, String>,
  val tokenParams: Map<String, String>,
  val baseUrl: String,
  val authUrl: String,
  val tokenUrl: String,
  val codeChallengeParamName: String,
  val codeChallengeMethod: String,
  val verifierParamName: String,
  val authorization: String?,
)

/**
 * Where and how a token is refreshed.
 */
interface RefreshConfiguration {
  val refreshUrl: String
  val parameters: Map<String, String>
  val authorization: String?
  val contentType: ContentType
}

/**
 * Sign-in failed, or the account needs to sign in again.
 */
open class LoginException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/**
 * What a plugin tells the host about its accounts.
 */
interface PluginAuthInterface<A : Account, LoginConfiguration> {
  /**
   * The sign-in endpoints for [loginConfiguration].
   */
  fun createAuthConfig(loginConfiguration: LoginConfiguration): AuthConfiguration

  /**
   * The account that [token] belongs to, right after sign-in.
   */
  fun createAccount(token: OAuthToken, config: AuthConfiguration): A

  /**
   * [account] brought up to date with a fresh [token].
   */
  fun updateAccount(token: OAuthToken, account: A): A

  /**
   * Where [account]'s token is refreshed.
   */
  fun createRefreshConfig(account: A): RefreshConfiguration
}

/**
 * The accounts of one plugin.
 */
interface PluginAuthManager<A : Account, LoginConfiguration> {
  /**
   * A token of the account [accountId]; refreshed first when [forceRefresh] or when it has expired.
   */
  suspend fun getToken(accountId: String, forceRefresh: Boolean = false): OAuthToken

  /**
   * Forgets the account [accountId] and its tokens.
   */
  suspend fun logout(accountId: String)
}
