/*
 * Keeps each account's token as JSON in the system keychain and renews it through tokenRefresher.
 * Every public method runs under one mutex and first waits until backOffUntil, so keychain access
 * is serialized and spaced by cooldown after each refresh, store or remove. refreshAndGet reads
 * the stored token, passes it to the refresher, then stores or removes the result, while
 * getStoredHeader only reads. Successful reads, refreshes and stores are announced on refreshFlow
 * with the account id, header and expiry.
 */
package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthHeader
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.accounts.RefreshEvent
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.TokenRefreshManager
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import com.jetbrains.toolbox.common.jsonx
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

class KeychainTokenRefreshManager<A : Account, SAT : SecureAccountToken>(
    serviceId: String,
    private val keychain: Keychain,
    private val tokenRefresher: TokenRefresher<in A, SAT>,
    private val tokenSerializer: KSerializer<SAT>,
    private val clock: Clock,
    private val cooldown: Duration = 500.toDuration(DurationUnit.MILLISECONDS),
) : TokenRefreshManager<A, SAT> {
    private val serviceIdForKeychain = "Toolbox: $serviceId"

    private val lock = Mutex()
    /**
     * Starts in the distant past, so the first call waits zero. After that, each refresh, store or
     * remove moves it to now plus cooldown. For example, a store at t followed by a call at
     * t+200ms makes that call wait 300ms.
     */
    private var backOffUntil = Instant.DISTANT_PAST

    /**
     * Compact JSON built on the jsonx settings. The same instance encodes and decodes, so stored
     * tokens round-trip.
     */
    private val tokenJson = Json(jsonx) {
        prettyPrint = false
    }

    /**
     * Has no replay or buffer. Emit suspends until current subscribers take the event, and the
     * event is dropped when there are none, so a slow collector keeps the lock held.
     */
    private val _refreshFlow = MutableSharedFlow<RefreshEvent>()

    override val refreshFlow: SharedFlow<RefreshEvent> = _refreshFlow.asSharedFlow()

    override suspend fun refreshAndGet(account: A): LookupResult<AuthHeader> = lock.withLock {
        // A remaining time that is already negative makes delay return at once.
        delay(backOffUntil - clock.now())
        val lookupResult: LookupResult<AuthHeader> = run {
            val existingToken = try {
                readTokenFromKeychain(account.id)
            } catch (e: Exception) {
                Logger.warn(e, "Couldn't read token from keychain")
                // A missing or unparsable token ends the lookup as NotFound without calling the
                // refresher. backOffUntil is still advanced below.
                return@run LookupResult.NotFound("Couldn't read token from keychain")
            }
            when (val refreshResult = tokenRefresher.refresh(account, existingToken)) {
                is LookupResult.Found -> {
                    val newToken = refreshResult.value
                    // The new token replaces the stored one before the event is emitted and the
                    // header is returned.
                    storeUnsafe(account.id, newToken)
                    _refreshFlow.emit(
                        RefreshEvent(
                            account.id,
                            newToken.authorizationHeader,
                            newToken.expiresAt,
                        )
                    )
                    LookupResult.Found(
                        AuthHeader(
                            authorizationHeader = newToken.authorizationHeader,
                            expiresAt = newToken.expiresAt,
                        )
                    )
                }

                is LookupResult.NotFound -> {
                    // Clears the stored token, so later reads throw LoginRequiredException until
                    // store writes a new one. Unavailable leaves the stored token in place.
                    removeUnsafe(account.id)
                    LookupResult.NotFound(refreshResult.message)
                }

                is LookupResult.Unavailable -> LookupResult.Unavailable(refreshResult.message)
            }
        }
        // Set after every path of the lookup, including the early NotFound on a failed read.
        backOffUntil = clock.now() + cooldown
        lookupResult
    }

    override suspend fun getStoredHeader(account: A): AuthHeader? = lock.withLock {
        // Waits out the back-off but never extends it, and turns any read failure into null
        // instead of throwing.
        delay(backOffUntil - clock.now())
        try {
            val storedToken = readTokenFromKeychain(account.id)
            _refreshFlow.emit(
                RefreshEvent(
                    account.id,
                    storedToken.authorizationHeader,
                    storedToken.expiresAt,
                )
            )
            AuthHeader(
                authorizationHeader = storedToken.authorizationHeader,
                expiresAt = storedToken.expiresAt,
            )
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't read token from keychain")
            null
        }
    }

    override suspend fun store(accountId: String, token: SAT) = lock.withLock {
        delay(backOffUntil - clock.now())
        // Writes first, then announces the given token. There is no validation, so whatever token
        // is passed becomes the stored one.
        storeUnsafe(accountId, token)
        _refreshFlow.emit(
            RefreshEvent(
                accountId,
                token.authorizationHeader,
                token.expiresAt,
            )
        )
        backOffUntil = clock.now() + cooldown
    }

    override suspend fun remove(accountId: String) = lock.withLock {
        delay(backOffUntil - clock.now())
        removeUnsafe(accountId)
        backOffUntil = clock.now() + cooldown
    }

    /**
     * Throws LoginRequiredException both when the keychain returns null and when the JSON does not
     * match tokenSerializer, keeping the parse error as the cause.
     */
    private fun readTokenFromKeychain(accountId: String): SAT = keychain
        .fetchFromKeychain(accountId, serviceIdForKeychain)
        ?.let { infoJson ->
            try {
                tokenJson.decodeFromString(tokenSerializer, infoJson)
            } catch (e: Exception) {
                throw LoginRequiredException("Couldn't parse token for account $accountId", e)
            }
        }
        ?: throw LoginRequiredException("No token stored for account $accountId or reading it was prohibited")

    /**
     * Takes no lock of its own; every caller in this class already holds lock.
     */
    private fun storeUnsafe(accountId: String, token: SAT) = keychain.writeToKeychain(
        accountId,
        tokenJson.encodeToString(tokenSerializer, token),
        serviceIdForKeychain,
    )

    private fun removeUnsafe(accountId: String) =
        resetInKeychain(keychain, accountId, serviceIdForKeychain)
}
