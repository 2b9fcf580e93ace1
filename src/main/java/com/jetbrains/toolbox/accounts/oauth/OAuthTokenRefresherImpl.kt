/*
 * Refreshes an account's OAuth token by posting its stored refresh token to an endpoint that a
 * subclass describes, then lets the subclass merge the reply into a new secure token. refresh
 * checks the refresh token, settles the request ID, calls fetchRefreshedToken and maps its result.
 * fetchRefreshedToken sends the request as a form or as JSON and sorts transport outcomes and the
 * JSON reply into Found, NotFound or Unavailable. Subclasses supply createRefreshConfiguration and
 * updateToken.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.app.keychain.LookupResult.Found
import com.jetbrains.app.keychain.LookupResult.NotFound
import com.jetbrains.app.keychain.LookupResult.Unavailable
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.BlockingCalls
import com.jetbrains.toolbox.network.DownloadResult
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger
import java.util.UUID
import kotlin.text.isBlank

internal abstract class OAuthTokenRefresherImpl<A : Account, SAT : SecureAccountToken>(
  private val displayName: String,
  private val downloadManager: BasicDownloadManager,
  private val clock: Clock,
) : TokenRefresher<A, SAT> {
  /**
   * A blank refresh token returns NotFound before any network call; NotFound and Unavailable from
   * the fetch are returned as they are, so only a Found result reaches updateToken.
   */
  final override suspend fun refresh(account: A, previousToken: SAT): LookupResult<SAT> {
    val accountInfo = "$displayName / ${account.id}"

    // The logged flag is true when the coroutine context carries a BlockingCalls element.
    Logger.info("Refreshing OAuth token for $accountInfo using blocking call `${coroutineContext[BlockingCalls] != null}`")

    val refreshToken = previousToken.refreshToken
    if (refreshToken.isBlank()) {
      Logger.error("OAth token for $accountInfo can't be refreshed: stored refresh token is blank")
      return NotFound("Stored refresh token is blank")
    }

    val refreshConfiguration = createRefreshConfiguration(account)
    // The previous token's ID wins; a random UUID is made only if the configuration asks for one,
    // otherwise no X-Request-Id header is sent.
    val requestId = previousToken.requestId ?: if (refreshConfiguration.createRequestIdIfAbsent) {
      UUID.randomUUID().toString()
    }
    else {
      null
    }

    if (requestId != null) {
      Logger.info("Using session ID '$requestId' for $accountInfo")
    }
    else {
      Logger.debug("No session ID for $accountInfo")
    }

    return when (val refreshedOAuth2Token = fetchRefreshedToken(
      config = refreshConfiguration,
      refreshToken = refreshToken,
      requestId = requestId,
    )) {
      is Found -> {
        Logger.info("OAuth token refresh for $accountInfo has finished successfully")
        // updateToken receives the request ID actually used, which may have just been generated.
        Found(updateToken(previousToken, refreshedOAuth2Token.value, requestId))
      }
      is NotFound -> {
        Logger.error("OAuth token refresh for $accountInfo has finished with NotFound error: ${refreshedOAuth2Token.reason}")
        refreshedOAuth2Token
      }
      is Unavailable -> {
        Logger.error("OAuth token refresh for $accountInfo has finished with Unavailable error: ${refreshedOAuth2Token.reason}")
        refreshedOAuth2Token
      }
    }
  }

  private suspend fun fetchRefreshedToken(
    config: RefreshConfiguration,
    refreshToken: String,
    requestId: String?,
  ): LookupResult<OAuth2Token> {
    // Captured before the request, so if expiresIn is one hour, expiresAt is one hour after this
    // moment however long the call takes.
    val now = clock.now()

    val downloadSession = downloadManager.createSession()
    // Map addition lets refresh_token replace a same-named configured parameter.
    val parameters = config.parameters + mapOf("refresh_token" to refreshToken)
    val headers = buildMap {
      config.authorization?.let { put("Authorization", it) }
      requestId?.let { put("X-Request-Id", requestId) }
    }

    val (authResult, bytes) = try {
      when (config.contentType) {
        RefreshConfiguration.ContentType.FORM_URL_ENCODED -> downloadSession.post(
          config.refreshUrl,
          parameters,
          headers,
          true,
        )
        RefreshConfiguration.ContentType.JSON -> downloadSession.post(
          config.refreshUrl,
          JsonObject(parameters.mapValues { JsonPrimitive(it.value) }),
          headers,
          true,
        )
      }
    }
    catch (e: Exception) {
      // Throws if the coroutine was cancelled, so cancellation propagates instead of becoming
      // NotFound.
      coroutineContext.ensureActive()
      Logger.error(e, "Failed to receive OAuth2 tokens")
      return NotFound("Failed to receive OAuth2 tokens: ${e.message}")
    }
    // Decoded before the status check so a Failed message can quote the server's body.
    val reply = bytes.decodeToString()
    // Only a connection failure yields Unavailable; every other failure yields NotFound.
    return when (authResult) {
      is DownloadResult.NotConnected -> Unavailable("Couldn't connect to ${config.refreshUrl}: ${authResult.error}")
      is DownloadResult.Failed -> NotFound("Failed to refresh OAuth2 token: ${authResult.error}: $reply")
      is DownloadResult.Downloaded -> {
        val parsed = try {
          jsonx.parseToJsonElement(reply).jsonObject
        }
        catch (e: Exception) {
          return NotFound("Auth server reply <$reply> is not a valid JSON object: ${e.message}")
        }

        // Any "error" key fails the refresh, even if token fields are also present.
        if (parsed.containsKey("error")) {
          return NotFound("Auth server responded with an error: $reply")
        }

        try {
          val token = jsonx.decodeFromJsonElement<OAuth2Token>(parsed)
          // expiresAt stays null when the reply has no expiresIn.
          Found(token.copy(expiresAt = token.expiresIn?.let(now::plus)))
        }
        catch (e: Exception) {
          NotFound("Auth server reply <$reply> couldn't be parsed to an OAuth2 token: ${e.message}")
        }
      }
      else -> NotFound("Unexpected error: $authResult")
    }
  }

  /**
   * Called once per refresh, before the request ID is chosen.
   */
  protected abstract fun createRefreshConfiguration(account: A): RefreshConfiguration

  protected abstract fun updateToken(
    previousToken: SAT,
    token: OAuth2Token,
    requestId: String?,
  ): SAT
}
