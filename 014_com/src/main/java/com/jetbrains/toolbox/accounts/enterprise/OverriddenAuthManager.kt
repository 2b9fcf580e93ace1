/*
 * Wraps a fallback auth manager for enterprise accounts and prefers an authorization value from
 * the current enterprise machine config whenever one is set. Each call reads
 * enterpriseConfigFlow.value at that moment, so a config change applies to the next call with no
 * re-creation. While the override exists, headers are built from it, store and cache are dropped,
 * and a refresh with a rejected header gives NotFound. Otherwise calls go to the fallback. Refresh
 * events merge the override's expiry with the fallback's events.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.accounts.AuthHeader
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshEvent
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.shareIn
import kotlinx.datetime.Instant

@OptIn(ExperimentalCoroutinesApi::class)
class OverriddenAuthManager(
    private val enterpriseConfigFlow: StateFlow<EnterpriseConfig?>,
    fallback: AuthManager<ToolboxEnterpriseAccount, in OAuthSecureToken>,
    coroutineScope: CoroutineScope
) : AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>
{
    private val fallback = fallback as AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>

    // Emits the earlier of the overridden token's expiry and the fallback's refresh time
    override val refreshFlow: SharedFlow<RefreshEvent> = combineTransform(
        enterpriseConfigFlow.map {
            // A null config, machineConfig or expiresAt each yields an event with a null
            // validTill. The "Bearer " prefix is removed before the JWT validity is read.
            config ->
            config?.run {
                RefreshEvent(machineConfig?.expiresAt?.let { ta ->
                    EnterpriseJwt.getValidityPeriod(ta.value.replace("Bearer ", ""))
                })
            } ?: RefreshEvent(validTill = null)
        },
        this.fallback.refreshFlow.onSubscription {
        }
    ) { (overridenJwt, refreshEvent) ->
        emit(RefreshEvent(minOfNullable(refreshEvent.validTill, overridenJwt.validTill)))
    }.distinctUntilChanged().shareIn(coroutineScope, SharingStarted.Eagerly)

    /**
     * Null means no limit, so the other value wins: (null, t) gives t, and (null, null) gives
     * null.
     */
    private fun minOfNullable(first: Instant?, second: Instant?): Instant? {
        return when {
            first == null -> second
            second == null -> first
            else -> minOf(first, second)
        }
    }

    override suspend fun get(account: ToolboxEnterpriseAccount): LookupResult<AuthHeader> {
        // The override header is built with a null second argument. With no override, the fallback
        // answers.
        return when(val auth = enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization?.let {
            AuthHeader(it, null) })
        {
            null -> {
                fallback.get(account)
            }
            else -> LookupResult.Found(auth)
        }
    }

    override suspend fun refreshAndGet(account: ToolboxEnterpriseAccount): LookupResult<AuthHeader> {
        return super.refreshAndGet(account)
    }

    override suspend fun refreshAndGet(account: ToolboxEnterpriseAccount, invalidAuth: String?): LookupResult<AuthHeader> {
        val overriddenAuthHeader = enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization?.let {
            AuthHeader(it, null)
        }

        // The override cannot be refreshed, so once the caller reports a rejected header while it
        // is active, NotFound is returned and the fallback is not consulted.
        return if (overriddenAuthHeader != null && invalidAuth == null) {
            LookupResult.Found(overriddenAuthHeader)
        } else if (overriddenAuthHeader == null) {
            fallback.refreshAndGet(account, invalidAuth)
        } else {
            LookupResult.NotFound("Overridden authorization token is invalid")
        }
    }

    /**
     * The override takes precedence over any header the fallback has stored.
     */
    override suspend fun getStoredHeader(account: ToolboxEnterpriseAccount): AuthHeader? =
        enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization?.let { AuthHeader(it, null) }
            ?: fallback.getStoredHeader(account)

    override suspend fun store(accountId: String, token: OAuthSecureToken) {
        val overriddenAuthorization = enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization
        // While an override is active, the token is discarded and not saved.
        if (overriddenAuthorization == null) {
            fallback.store(accountId, token)
        }
    }

    override suspend fun remove(accountId: String) {
        // Removal always reaches the fallback, even while an override is active.
        fallback.remove(accountId)
    }

    override suspend fun cache(accountId: String, auth: String) {
        val overriddenAuthorization = enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization
        // Like store, this is skipped while an override is active.
        if (overriddenAuthorization == null) {
            fallback.cache(accountId, auth)
        }
    }
}
