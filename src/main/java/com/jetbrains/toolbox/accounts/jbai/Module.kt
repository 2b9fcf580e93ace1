/*
 * Registers Koin singletons for JetBrains AI accounts under the "jbai" qualifier. The AuthManager
 * puts a CachingAuthManager in front of a KeychainAuthManager. The keychain layer stores
 * serialized JBAIToken values under the "JetBrains AI" name. It renews them through the refresher
 * bound here.
 */
package com.jetbrains.toolbox.accounts.jbai

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Clock
import kotlinx.serialization.serializer
import org.koin.core.qualifier.named
import org.koin.dsl.module

val accountsJbAIModule = module {
    // Each single builds its own JetBrainsAITokenRefresher, so this binding and the provider
    // binding below are separate instances over the same JetBrainsAccountProvider.
    single<TokenRefresher<JBAIAccount, JBAIToken>>(named("jbai")) { JetBrainsAITokenRefresher(get<JetBrainsAccountProvider>()) }
    single<JBAIAccountProvider>(named("jbai")) { JetBrainsAITokenRefresher(get<JetBrainsAccountProvider>()) }
    single<AuthManager<JBAIAccount, JBAIToken>>(named("jbai")) {
        val keychain = get<Keychain>()
        // Resolved with the same qualifier, so the manager uses the refresher bound above.
        val tokenRefresher = get<TokenRefresher<JBAIAccount, JBAIToken>>(named("jbai"))

        // Both layers receive the same injected Clock.
        CachingAuthManager(
            KeychainAuthManager(
                "JetBrains AI",
                keychain,
                tokenRefresher,
                serializer<JBAIToken>(),
                get<Clock>()
            ),
            true,
            get<Clock>(),
            get<CoroutineScope>()
        )
    }
}
