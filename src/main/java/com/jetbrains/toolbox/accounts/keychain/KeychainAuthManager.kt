/*
 * Keeps each account's token as JSON in the keychain, keyed by account id under a service name
 * built from serviceId, and refreshes it there with a per-call cooldown and exponential backoff.
 * get and getAudienceToken read and parse the stored JSON. refreshAndGet reads, transforms and
 * writes back through updateInKeychain, and skips the refresher when the stored token's header
 * differs from the invalid one. Successful refreshes and store calls emit a RefreshEvent on
 * refreshFlow. backOffUntil and consecutiveFailures are changed only inside refreshLock.
 */
package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AudienceTokenSource
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.RefreshEvent
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.oauth.AudienceTokenExchanger
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import com.jetbrains.toolbox.common.jsonx
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import kotlin.comparisons.minOf
import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.min
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

/**
 * Refresh operations are guarded by a lock, so only one refresh runs at a time.
 */
class KeychainAuthManager<A : Account, SAT : SecureAccountToken>(
    serviceId: String,
    private val keychain: Keychain,
    private val tokenRefresher: TokenRefresher<A, SAT>,
    private val tokenSerializer: KSerializer<SAT>,
    private val clock: Clock,
    private val cooldown: Duration = 500.milliseconds,
    private val maxCooldown: Duration = 30.seconds,
    private val audienceTokenExchanger: AudienceTokenExchanger<A, SAT>? = null
) : AudienceTokenSource<A>, AuthManager<A, SAT> {
    private val serviceIdForKeychain = "Toolbox: $serviceId"
    private var backOffUntil: Instant = Instant.DISTANT_PAST
    private var consecutiveFailures: Int = 0
    /**
     * Caps the shift in nextCooldown: with the defaults, 30s / 500ms = 60, log2 is about 5.91 and
     * ceil gives 6, so the multiplier stops at 64; coerceIn keeps 1 shl n inside Int range.
     */
    private val maxExponent: Int = ceil(log2(maxCooldown / cooldown)).toInt().coerceIn(0, 30)
    private val refreshLock = Mutex()

    private val tokenJson = Json(jsonx) {
        prettyPrint = false
    }

    /**
     * With no replay or buffer, emit suspends until every current subscriber has taken the event
     * and returns at once when there are none.
     */
    private val _refreshFlow = MutableSharedFlow<RefreshEvent>()
    override val refreshFlow = _refreshFlow.asSharedFlow()

    override suspend fun get(account: A): LookupResult<AuthToken> {
        return parseToken(
            keychain.fetchFromKeychain(account.id, serviceIdForKeychain)
        )
            .map { AuthToken(it) }
    }

    /**
     * Nothing is held in memory; every read goes back to the keychain.
     */
    @Suppress("UNUSED_PARAMETER")
    override suspend fun cache(accountId: String, auth: AuthToken) {
        //no-op
    }

    override suspend fun refreshAndGet(account: A, invalidAuth: AuthToken?): LookupResult<AuthToken> {
        return refreshLock.withLock {
            // A negative duration makes delay return at once, so the first call does not wait.
            // Waiting inside the lock makes later callers queue behind the cooldown.
            delay(backOffUntil - clock.now())

            var refresherCalled = false
            var alreadyFresh: SAT? = null

            val newToken = updateUnsafe(account.id) { storedToken ->
                if (invalidAuth != null) {
                    val storedAuthToken = AuthToken(storedToken)
                    if (storedAuthToken.header != invalidAuth.header) {
                        alreadyFresh = storedToken
                        return@updateUnsafe LookupResult.Unavailable("already fresh")
                    }
                }
                refresherCalled = true
                tokenRefresher.refresh(account, storedToken)
            }

            if (newToken is LookupResult.Found) {
                _refreshFlow.emit(RefreshEvent(account.id, newToken.value.authorizationHeader, newToken.value.expiresAt))
            }

            // Only a real refresher call changes the failure count; an already-fresh short-circuit
            // neither resets it nor adds to it.
            if (refresherCalled) {
                consecutiveFailures = when (newToken) {
                    is LookupResult.Found -> 0
                    else -> consecutiveFailures + 1
                }
            }

            // alreadyFresh wins over the Unavailable marker that its transform returned.
            val result: LookupResult<AuthToken> =
                alreadyFresh?.let { LookupResult.Found(AuthToken(it)) } ?: newToken.map { AuthToken(it) }
            // Set after every call, successful or not, so consecutive refreshes are always at
            // least one cooldown apart.
            backOffUntil = clock.now() + nextCooldown()
            result
        }
    }

    private fun nextCooldown(): Duration {
        if (consecutiveFailures == 0) return cooldown

        // Example with defaults: 3 failures give shift min(2, 6) = 2, so 500ms × 4 = 2s; 8
        // failures give shift 6, so 32s, which minOf caps at 30s.
        val multiplier = 1 shl min(consecutiveFailures - 1, maxExponent)
        return minOf(cooldown * multiplier, maxCooldown)
    }

    override suspend fun store(accountId: String, token: SAT) {
        val data = tokenJson.encodeToString(
            tokenSerializer,
            token
        )

        // The event is emitted before the keychain write, so subscribers can see the new header
        // before it is persisted.
        val event = RefreshEvent(accountId, token.authorizationHeader, token.expiresAt)
        _refreshFlow.emit(event)
        keychain.writeToKeychain(accountId, data, serviceIdForKeychain)
    }

    override suspend fun remove(accountId: String) {
        // Overwrites the entry with an empty string rather than deleting it.
        keychain.writeToKeychain(accountId, "", serviceIdForKeychain)
    }


    override suspend fun getAudienceToken(
        account: A,
        audience: String
    ): LookupResult<AuthToken> {
        audienceTokenExchanger ?: return LookupResult.NotFound("Audience token exchange is not configured")

        val storedToken = parseToken(
            keychain.fetchFromKeychain(account.id, serviceIdForKeychain)
        )

        // Returns the NotFound or Unavailable result unchanged, so the exchanger only ever
        // receives a parsed token.
        if (storedToken !is LookupResult.Found) {
            return when (storedToken) {
                is LookupResult.NotFound -> storedToken
                is LookupResult.Unavailable -> storedToken
            }
        }
        return audienceTokenExchanger.exchange(account, storedToken.value, audience)
    }


    private fun parseToken(encoded: LookupResult<String>): LookupResult<SAT> {
        // flatMap passes non-Found results through; any decoding exception becomes NotFound
        // carrying the exception class and message.
        return encoded.flatMap {
            try {
                LookupResult.Found(tokenJson.decodeFromString(tokenSerializer, it))
            } catch (e: Exception) {
                LookupResult.NotFound("Couldn't parse token: ${e::class.simpleName} ${e.message}")
            }
        }
    }

    /**
     * Takes no lock of its own; refreshAndGet calls it while holding refreshLock. The transform's
     * Found token is encoded back to JSON for the keychain to store, and any other result passes
     * through unchanged.
     */
    private suspend fun updateUnsafe(
        accountId: String,
        transform: suspend (SAT) -> LookupResult<SAT>
    ): LookupResult<SAT> {
        val result = keychain.updateInKeychain(accountId, serviceIdForKeychain) { storedSecret: String ->
            val storedToken: SAT = try {
                tokenJson.decodeFromString(tokenSerializer, storedSecret)
            } catch (e: Exception) {
                // The transform is not called for an unparseable secret; the error is logged and
                // NotFound is returned.
                Logger.error(e, "Couldn't parse token for account $accountId")
                return@updateInKeychain LookupResult.NotFound("Couldn't parse token: ${e::class.simpleName} ${e.message}")
            }

            transform(storedToken).flatMap {
                LookupResult.Found(
                    tokenJson.encodeToString(
                        tokenSerializer,
                        it
                    )
                )
            }
        }
        // Decodes the keychain's result back into a token for the caller.
        return parseToken(result)
    }
}
