package com.jetbrains.toolbox.accounts

/**
 * Authorization and token refreshing facility
 */
interface AuthManager<A : Account, SAT : SecureAccountToken> : TokenRefreshManager<A, SAT> {

  /**
   * Get the authorisation Header for accessing remote resource. Regardless of the method used for authorisation,
   * the end result must be a token ready to put in the "Authorization" header of an http request.
   *
   * Following an initial failure, a new call is made to this method with a refresh.
   */
  suspend fun get(account: A): LookupResult<AuthHeader>

  /**
   * Caches the given value for the provider.
   */
  suspend fun cache(provider: String, value: String)
  /**
   * Satisfies the single-argument refresh inherited from TokenRefreshManager by passing a null
   * provider to the overload below, so implementations only need to write the two-argument version
   * to handle both calls.
   */
  override suspend fun refreshAndGet(account: A): LookupResult<AuthHeader> = refreshAndGet(account = account, provider = null)

  /**
   * Get the authorisation Header for accessing remote resource. Regardless of the method used for authorisation,
   * the end result must be a token ready to put in the "Authorization" header of an http request.
   *
   * Following an initial failure, a new call is made to this method with a refresh.
   */
  suspend fun refreshAndGet(account: A, provider: String?): LookupResult<AuthHeader>
}
