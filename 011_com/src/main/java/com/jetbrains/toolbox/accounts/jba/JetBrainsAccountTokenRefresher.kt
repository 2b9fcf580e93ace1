/*
 * Supplies JetBrains Account specifics to the generic OAuth token refresher. The token endpoint
 * comes from a refreshing value that fetches the config through JetBrainsAccountConfig in the
 * given coroutine scope and starts from its fallbackUrls. Each refresh request is form-encoded
 * with a refresh_token grant, a fixed redirect URI and the configured client id.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.RefreshingValue
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock

class JetBrainsAccountTokenRefresher(
  downloadManager: BasicDownloadManager,
  clock: Clock,
  private val jbaConfig: JetBrainsAccountConfig,
  coroutineScope: CoroutineScope
) :
  OAuthTokenRefresherImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(debugName = "JetBrains Account", downloadManager = downloadManager, clock = clock) {

  private val urls by RefreshingValue.refreshing<JBAAuthUrls>(
    coroutineScope = coroutineScope,
    fallback = jbaConfig.fallbackUrls,
  ) { jbaConfig.fetchOAuthUrls() }

  override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration {
    // Read through the delegate on each call, so a newer fetched config is used without rebuilding
    // the refresher.
    val tokenRefreshUrl = urls.tokenUrl
    val redirectUri = sequenceOf("jetbrains://", "toolbox", "/jba", "/auth").joinToString(separator = "")

    return RefreshConfiguration(
      tokenFetchUrl = tokenRefreshUrl,
      httpBody = mapOf(
        "grant_type" to "refresh_token",
        "redirect_uri" to redirectUri,
        "client_id" to jbaConfig.getOAuthClientId()
      ),
      basicAuth = null,
      contentType = RefreshConfiguration.ContentType.FORM_URL_ENCODED,
      doWrapExceptions = true
    )
  }

  /**
   * Delegates to the previous token's updateFrom and passes the request id along.
   */
  override fun updateToken(
    previousToken: JetBrainsAccountSecureToken,
    newToken: OAuth2Token,
    requestId: String?
  ) =
    previousToken.updateFrom(newToken, requestId)
}
