package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import java.net.URI
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

/**
 * Provider for accounts within the accounts extension ecosystem.
 *
 * Provides functionality to handle accounts and relevant OAuth2 authentication flows for client extensions.
 */
interface AccountProvider<TAccount : Account> {
  /**
   * Account provider unique identifier.
   */
  val id: String

  /**
   * Human-readable provider name, to be presented in the UI. Defaults to [id].
   */
  fun getDisplayName(): String = id

  /**
   * Starts the login flow for this provider.
   */
  suspend fun login()

  /**
   * Attempts to load an account from [userInfo].
   */
  fun loadAccount(userInfo: UserInfo): TAccount?

  /**
   * Removes the account described by [userInfo].
   */
  fun removeAccount(userInfo: UserInfo)

  /**
   * The primary (active) account of this provider.
   */
  val primaryAccount: StateFlow<TAccount?>

  /**
   * All accounts known to this provider.
   */
  val accounts: StateFlow<List<TAccount>>

  /**
   * Signals that the extension is ready.
   */
  fun ready()

  /**
   * Logs out the given [account].
   */
  suspend fun logout(account: Account)

  /**
   * Controls the login button state of the browser-based account authentication.
   */
  val authState: StateFlow<AuthState>

  /**
   * Determines whether the given account should be refreshed based on its last refresh time and token expiration duration.
   *
   * Default behavior:
   * - If [lastRefreshedAt] is null (i.e., hasn't been refreshed yet), returns true.
   * - Otherwise, calculates the remaining token validity using:
   *     [lastRefreshedAt] + [refreshExpiresIn] (14 days if unknown) - current time
   * - Returns true if either:
   *     - The remaining expiration time is at most half of the total [refreshExpiresIn] duration
   *     - OR at most 3 days
   *
   * Return false if the token is still valid and not approaching expiration, true otherwise.
   */
  fun shouldRefresh(account: Account): Boolean {
    val lastRefresh = account.userInfo.lastRefreshedAt ?: return true
    val totalExpirationDuration = account.userInfo.refreshExpiresIn ?: Duration.ofDays(14).seconds
    val remainingExpirationTime = lastRefresh + totalExpirationDuration - Instant.now().epochSecond

    return remainingExpirationTime <= totalExpirationDuration / 2 || remainingExpirationTime <= Duration.ofDays(3).seconds
  }

  /**
   * Force refresh the token for the specified account.
   */
  suspend fun refresh(account: Account)

  /**
   * Check if the token of the specified account needs to be refreshed.
   *  If it does, call [refresh]. The logic to trigger the refresh is defined by the `shouldRefresh` method.
   */
  suspend fun refreshIfNeeded(account: Account) {
    if (shouldRefresh(account)) refresh(account)
  }

  /**
   * Handles an OAuth2 response.
   * @return true if the response was handled successfully.
  */
  suspend fun tryHandle(response: OAuth2Response): Boolean

 /**
  * Checks if the specified [uri] can be handled by this provider.
  * @return true if the URI can be handled, false otherwise.
  */
  fun canHandle(uri: URI): Boolean

 /**
  * Attempts to handle the provided URI.
  * @return true if the URI was handled successfully, false otherwise.
  */
  suspend fun tryHandle(uri: URI): Boolean
}
