/*
 * Chooses, on each call, between an authorization header from the current enterprise machine
 * configuration and the fallback manager. Lookups read enterpriseConfigFlow.value at call time, so
 * a config change affects the next call without any reset. The refresh flow merges both sources
 * into one eagerly shared stream: it prefers the override, and otherwise caps the fallback event's
 * expiry with the machine config's.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshEvent
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.shareIn
import kotlinx.datetime.Instant

/**
 * Implements [AuthManager] interface. When the enterprise machine configuration contains an overridden
 * authorization, it is used for every account. Otherwise [OverriddenAuthManager] just redirects all calls
 * to the [fallback] constructor parameter.
 *
 * @property enterpriseConfigFlow State flow containing enterprise configuration, which might contain an overridden
 * authorization token.
 */
class OverriddenAuthManager(
    private val enterpriseConfigFlow: StateFlow<EnterpriseConfig?>,
    private val fallback: AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>,
    coroutineScope: CoroutineScope
) : AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken> {

    /**
     * Nothing is emitted until the config mapping and the fallback refresh flow have each produced
     * a value, because combine waits for every source; repeated equal events are dropped before
     * sharing.
     */
    override val refreshFlow: SharedFlow<RefreshEvent> =
        combine(enterpriseConfigFlow.map {
            val overriddenAuthorization = it?.machineConfig?.overriddenAuthorization
            // An override event has no account id, so it applies to every account, and its expiry
            // comes from the machine config.
            if (it != null && it.machineConfig != null && overriddenAuthorization != null) {
                RefreshEvent(
                    accountId = null, // we allow to use an overridden token regardless of the account
                    authorizationHeader = overriddenAuthorization,
                    expiresAt = it.machineConfig.expiresAt
                )
            } else null
        }, fallback.refreshFlow.onSubscription { }) { overriddenAuthFlow, fallbackFlow ->
            if (overriddenAuthFlow != null) {
                overriddenAuthFlow
            } else if (fallbackFlow != null) {
                val expiresAt = enterpriseConfigFlow.value?.machineConfig?.expiresAt
                // The fallback header is kept, but it expires at the earlier of the two times; for
                // example, a config expiry of 10:00 and a fallback expiry of 12:00 give 10:00, and
                // a null on one side yields the other side.
                fallbackFlow.copy(expiresAt = minOfNullable(expiresAt, fallbackFlow.expiresAt))
            } else {
                null
            }
        }
            .filterNotNull()
            .distinctUntilChanged()
            .shareIn(coroutineScope, SharingStarted.Eagerly)

    /**
     * With an override, the token holds only that header, its other three fields are null, and the
     * fallback is not consulted.
     */
    override suspend fun get(account: ToolboxEnterpriseAccount): LookupResult<AuthToken> =
        enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization?.let { AuthToken(it, null, null, null) }?.let { LookupResult.Found(it) }
            ?: fallback.get(account)

    override suspend fun cache(accountId: String, auth: AuthToken) {
        // The elvis works as a condition here: while an override exists, nothing is cached in the
        // fallback.
        enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization ?: fallback.cache(accountId, auth)
    }

    override suspend fun refreshAndGet(account: ToolboxEnterpriseAccount, invalidAuth: AuthToken?): LookupResult<AuthToken> =
        enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization?.let { AuthToken(it, null, null, null) }?.let { LookupResult.Found(it) }
            ?: fallback.refreshAndGet(account, invalidAuth)

    override suspend fun store(accountId: String, token: OAuthSecureToken) {
        // The same rule applies here: the token is stored only when there is no override.
        enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization ?: fallback.store(accountId, token)
    }

    /**
     * Removal reaches the fallback even while an override is active.
     */
    override suspend fun remove(accountId: String) {
        fallback.remove(accountId)
    }

    private fun minOfNullable(time1: Instant?, time2: Instant?) = when {
        time1 == null -> time2
        time2 == null -> time1
        else -> minOf(time1, time2)
    }
}
