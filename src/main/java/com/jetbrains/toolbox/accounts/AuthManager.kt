package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult
import kotlinx.coroutines.flow.SharedFlow

/**
 * Authorization and token refreshing facility
 */
interface AuthManager<A : Account, SAT : SecureAccountToken> {
  /**
   * Emits each token stored or refreshed.
   */
  val refreshFlow: SharedFlow<RefreshEvent>


  /**
   * Get the authorisation Header for accessing remote resource. Regardless of the method used for authorisation,
   * the end result must be a token ready to put in the "Authorization" header of an http request.
   *
   * Following an initial failure, a new call is made to this method with a refresh.
   */
  suspend fun get(account: A): LookupResult<AuthToken>

  /**
   * Caches the given value for the account.
   */
  suspend fun cache(accountId: String, auth: AuthToken)
  /**
   * A refresh with no rejected token to compare against.
   */
  suspend fun refreshAndGet(account: A): LookupResult<AuthToken> = refreshAndGet(account = account, invalidAuth = null)

  /**
   * Get the authorisation Header for accessing remote resource. Regardless of the method used for authorisation,
   * the end result must be a token ready to put in the "Authorization" header of an http request.
   *
   * Following an initial failure, a new call is made to this method with a refresh; [invalidAuth] is
   * the token that was rejected.
   */
  suspend fun refreshAndGet(account: A, invalidAuth: AuthToken?): LookupResult<AuthToken>

  suspend fun store(accountId: String, token: SAT)

  suspend fun remove(accountId: String)
}
