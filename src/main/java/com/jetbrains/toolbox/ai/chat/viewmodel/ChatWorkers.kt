/*
 * Keeps the chat's AI gateway state current for one signed-in account. Each worker loops: it looks
 * up a stored token, builds a Grazie client from it, publishes the result, then sleeps until the
 * token should be read again. updateState turns a LoadingState into the matching visible state and
 * writes both into the chat entities together. The loops end only through an explicit break or
 * return, so otherwise they run until the calling coroutine is cancelled.
 */
package com.jetbrains.toolbox.ai.chat.viewmodel

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.grazie.GrazieClientGateway
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.common.LoadingState
import com.jetbrains.toolbox.enterprise.rest.AiServiceV2
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.tools.model.licensing.JBALicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import com.jetbrains.toolbox.tools.model.licensing.validAt
import fleet.kernel.change
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.datetime.toDeprecatedInstant

/**
 * Derives the UI-facing state from the loading state. For Loaded, the profiles are fetched before
 * the change block, so the transaction only writes values already computed. Both entities are set
 * in one change so the internal and transient state always describe the same gateway.
 */
private suspend fun updateState(state: LoadingState<out AiClientGateway>) {
    val visibleState = when (state) {
        LoadingState.Loading -> AIGatewayVisibleState.Loading
        is LoadingState.Unavailable -> AIGatewayVisibleState.Unavailable(state.message)
        is LoadingState.Loaded -> AIGatewayVisibleState.Available(state.result.getProfiles())
    }
    change {
        ChatInternalStateEntity.setGatewayState(state)
        ChatTransientStateEntity.setGatewayState(this, visibleState)
    }
}

/**
 * Publishes the given state once and returns without polling or retrying.
 */
suspend fun noOpChatWorker(
    state: LoadingState<out AiClientGateway>
) {
    updateState(state)
}

suspend fun jbAccountChatWorker(
    account: JetBrainsAccount,
    auth: AuthManager<JBAIAccount, in JBAIToken>,
    licensing: LicenseInfoProvider,
    jbAiProvider: JBAIAccountProvider,
    clock: Clock,
) {
    val aiTokenRetryDelay = 10.toDuration(DurationUnit.SECONDS)
    val aiTokenRefreshDelay = 30.toDuration(DurationUnit.MINUTES)

    val aiSalesCode = ProductIdBySalesCode("AIP")
    while (true) {
        val now = clock.now().toDeprecatedInstant()
        // Picks the best license at the current instant among JBA licenses with the AIP sales code
        // for any tool.
        val license = licensing.licenseCollection.value
            .filterIsInstance(JBALicenseInfo::class.java)
            .filter(toolId = null, salesCode = aiSalesCode)
            .best(now)

        val licenseId = license?.licenseId
        // A missing license, or one without an ID, publishes Unavailable and stops the worker for
        // good. A license obtained later is not picked up by this loop.
        if (license == null || licenseId == null) {
            updateState(LoadingState.Unavailable("No AIP license"))
            break
        }
        // An expired or inactive license also ends the worker instead of waiting for renewal.
        if (!license.validAt(now)) {
            updateState(LoadingState.Unavailable("AIP license inactive or expired"))
            break
        }

        val jbAi = JBAIAccount(account, licenseId)
        // A token already held by the auth manager is reused, and a login is attempted only when
        // none is found.
        when (val existingToken = auth.get(jbAi)) {
            is LookupResult.Found -> {
                val token = existingToken.value
                val client = GrazieClientGateway.create("https://api.jetbrains.ai", token.accessToken!!)
                updateState(LoadingState.Loaded(client))

                // Sleeps until the token expires. For example, a token expiring in 5 minutes gives
                // a 5-minute wait before the loop re-reads it. If expiresAt is null or not in the
                // future, the wait is 30 minutes.
                val delayDuration = token.expiresAt?.minus(WallClockEntity.now().toDeprecatedInstant())
                    ?.takeIf { it.isPositive() } ?: aiTokenRefreshDelay
                delay(delayDuration)
            }

            else -> {
                // After a successful login there is no delay, so the loop starts again at once and
                // rechecks the license.
                when (val loginData = jbAiProvider.login(jbAi)) {
                    is LookupResult.Found -> {
                        val client = GrazieClientGateway.create("https://api.jetbrains.ai",
                            loginData.value.token
                        )
                        updateState(LoadingState.Loaded(client))
                        auth.store(jbAi.id, loginData.value)
                    }

                    else -> {
                        updateState(LoadingState.Unavailable("Cannot log in to JetBrains Account"))
                        // After a failed login the loop retries every 10 seconds while the license
                        // stays valid.
                        delay(aiTokenRetryDelay)
                    }
                }
            }
        }
    }
}

/**
 * Unlike the JetBrains account worker, this one checks no license, and its base URL comes from the
 * enterprise tool options.
 */
suspend fun enterpriseChatWorker(
    account: ToolboxEnterpriseAccount,
    auth: AuthManager<ToolboxEnterpriseAccount, in OAuthSecureToken>,
    toolsProvider: EnterpriseToolOptionsProvider,
) {
    val aieTokenRefreshDelay = 10.toDuration(DurationUnit.MINUTES)
    val aieTokenRetryDelay = 10.toDuration(DurationUnit.SECONDS)

    while (true) {
        when (val token = auth.get(account)) {
            is LookupResult.Found -> {
                val tokenValue = token.value
                // Without an AI service URL, the worker publishes Unavailable and returns instead
                // of retrying.
                val aiBaseUrl = toolsProvider.getService(AiServiceV2::class)?.url
                    ?: run {
                        updateState(LoadingState.Unavailable("No AI service URL found"))
                        return
                    }
                val client = GrazieClientGateway.create(aiBaseUrl, tokenValue.accessToken!!)
                updateState(LoadingState.Loaded(client))

                val delayDuration = tokenValue.expiresAt?.minus(WallClockEntity.now().toDeprecatedInstant())
                    ?.takeIf { it.isPositive() } ?: aieTokenRefreshDelay // 10 minutes
                delay(delayDuration)
            }

            else -> {
                // Without a token, this retries every 10 seconds indefinitely.
                updateState(LoadingState.Unavailable("Cannot login to Enterprise Account"))
                delay(aieTokenRetryDelay)
            }
        }
    }
}
