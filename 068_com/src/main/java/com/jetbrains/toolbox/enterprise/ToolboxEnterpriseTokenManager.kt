/*
 * Records token state for enterprise accounts by building a new account with changed user info and
 * passing it to the update callback; the keychain and OAuth client go to the base token manager.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.OAuthSecureToken as OauthSecureToken
import com.jetbrains.toolbox.accounts.TokenManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountInfo
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.KSerializer

class ToolboxEnterpriseTokenManager(
  keychain: Keychain,
  client: CachedValue<OAuth2Client>,
  private val updateFun: (ToolboxEnterpriseAccount) -> Unit
) :
  TokenManager<ToolboxEnterpriseAccount, OauthSecureToken>(keychain, client) {

  override val serializer: KSerializer<OauthSecureToken>
    get() = OauthSecureToken.serializer()

  override fun markTokenExpired(account: ToolboxEnterpriseAccount, expired: Boolean) {
    // Skips the callback when the flag already matches, so marking the same value twice produces
    // no update.
    if (account.userInfo.tokenExpired != expired) {
      val newAccount = ToolboxEnterpriseAccount(
        account.provider,
        account.active,
        account.userInfo.copy(
          tokenExpired = expired
        )
      )

      updateFun(newAccount)
    }
  }

  override fun updateRefreshTimestamp(
    account: ToolboxEnterpriseAccount,
    lastRefreshedAt: Long,
    refreshExpiresIn: Long?
  ) {
    // Always calls the callback, even when the timestamps are unchanged; a null refreshExpiresIn
    // is stored as null.
    val newAccount = ToolboxEnterpriseAccount(
      account.provider,
      account.active,
      account.userInfo.copy(
        lastRefreshedAt = lastRefreshedAt,
        refreshExpiresIn = refreshExpiresIn
      )
    )

    updateFun(newAccount)
  }

  /**
   * Builds the stored token from the existing one via updateFrom with the newly issued token.
   */
  override fun updateToken(oldToken: OauthSecureToken, newToken: OAuth2Token): OauthSecureToken {
    return oldToken.updateFrom(newToken)
  }
}
