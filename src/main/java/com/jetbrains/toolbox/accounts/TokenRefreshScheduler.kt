/*
 * Refreshes account tokens shortly before they expire, backing off after repeated failures. The
 * constructor starts three coroutines in the given scope. One records expiration times from
 * refresh events. One polls every two minutes for tokens within ten minutes of expiry and
 * refreshes them. One forgets accounts that log out. The two concurrent maps are the only shared
 * state: the collectors write them, and the polling loop reads and updates them. An account is
 * polled only while its expiration time is stored.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.platform.logging.logPrefixContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Automatically refreshes tokens before they expire.
 */
class TokenRefreshScheduler<A : Account, SAT : SecureAccountToken> internal constructor(
  accountProvider: AccountProvider<out A>,
  authManager: AuthManager<A, in SAT>,
  clock: Clock,
  coroutineScope: CoroutineScope
) {
  /**
   * How frequently we check if we should refresh the tokens.
   */
  private val EXPIRATION_CHECK_INTERVAL = 2.minutes

  /**
   * How long before the expiration a token gets refreshed.
   */
  private val REFRESH_BEFORE_EXPIRATION = 10.minutes

  /**
   * The longest time to wait before retrying to refresh a token.
   */
  private val MAX_REFRESH_BACKOFF = 30.minutes

  /**
   * After this many failures in a row, stop trying until a new expiration time is stored.
   */
  private val MAX_CONSECUTIVE_FAILURES = 10

  /**
   * Maps from account ID to expiration time.
   */
  internal val accountIdToExpiresAt = ConcurrentHashMap<String, Instant>()

  /**
   * Maps from account ID to failure details.
   */
  internal val accountIdToFailure = ConcurrentHashMap<String, RefreshFailure>()

  init {
    coroutineScope.launch {
      authManager.refreshFlow
        .collect(RefreshEventCollector(accountProvider, this@TokenRefreshScheduler))
    }

    coroutineScope.launch(logPrefixContext("Token refresh") + CoroutineName("Token refresh")) {
      // Runs until the scope is cancelled; the delay comes first, so the first check happens one
      // interval after construction.
      while (true) {
        delay(EXPIRATION_CHECK_INTERVAL)
        try {
          val now = clock.now()
          // A token expiring 8 minutes from now is selected; one expiring 11 minutes away waits
          // for a later check.
          val expiringAccountIds = accountIdToExpiresAt.filterValues { expiresAt ->
            expiresAt < now + REFRESH_BEFORE_EXPIRATION
          }.keys

          for (accountId in expiringAccountIds) {
            val dontRetryBefore = accountIdToFailure[accountId]?.dontRetryBefore
            if (dontRetryBefore != null && now < dontRetryBefore) {
              Logger.trace("Skipping refresh of account $accountId until $dontRetryBefore")
              continue
            }

            // A missing or expired account is removed from both maps and from the auth manager
            // instead of being refreshed.
            val account = accountProvider.getAccount(accountId)
            if (account == null || account.expired) {
              Logger.trace("Skipping refresh and removing token as account $accountId is missing or expired")
              accountIdToExpiresAt.remove(accountId)
              accountIdToFailure.remove(accountId)
              authManager.remove(accountId)
              continue
            }

            Logger.info("Refreshing token for account ${account.id} before it expires")
            val result = authManager.refreshAndGet(account)
            onRefreshResult(accountId, result, now)
          }
        } catch (e: Exception) {
          // Stops the loop if the scope was cancelled; any other error is logged and the next
          // check still runs.
          currentCoroutineContext().ensureActive()
          Logger.error(e, "Failed to check and refresh expiring tokens")
        }
      }
    }

    coroutineScope.launch {
      accountProvider.authEvent
        .filterIsInstance<AuthEvent.LoggedOut>()
        .collect(LoggedOutEventCollector(this@TokenRefreshScheduler))
    }
  }

  private fun onRefreshResult(accountId: String, result: LookupResult<AuthToken>, now: Instant) {
    if (result is LookupResult.Found) {
      // Successful refresh. Reset the counter of failures.
      accountIdToFailure.remove(accountId)
      return
    }

    // On the tenth failure in a row, the account is dropped from both maps. Refreshing then stops
    // until a refresh event stores a new expiration.
    val failureCount = (accountIdToFailure[accountId]?.count ?: 0) + 1
    if (failureCount >= MAX_CONSECUTIVE_FAILURES) {
      Logger.warn(
        "Stopped the refresh of account $accountId after $failureCount failures in a row. The last result is $result"
      )
      accountIdToExpiresAt.remove(accountId)
      accountIdToFailure.remove(accountId)
      return
    }

    val backoff = backoffAfter(failureCount)
    Logger.warn(
      "Refresh of account $accountId failed $failureCount times in a row. The next try is in $backoff. The result is $result"
    )
    // The retry time counts from the start of this check, not from when the refresh call returned.
    accountIdToFailure[accountId] = RefreshFailure(failureCount, now + backoff)
  }

  /**
   * Doubles from the check interval: failures 1, 2, 3, 4 wait 2, 4, 8, 16 minutes; failure 5 would
   * wait 32 minutes but is capped at 30.
   */
  private fun backoffAfter(failureCount: Int): Duration =
    minOf(EXPIRATION_CHECK_INTERVAL * (1 shl (failureCount - 1)), MAX_REFRESH_BACKOFF)
}
