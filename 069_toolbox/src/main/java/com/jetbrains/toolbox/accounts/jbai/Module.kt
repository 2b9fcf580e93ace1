/*
 * Registers Koin singletons for the JetBrains AI account under the "jbai" qualifier: a token
 * refresher, an account provider, and a caching keychain-backed auth manager.
 */
package com.jetbrains.toolbox.accounts.jbai

import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

val accountsJbAIModule = module {
    single<TokenRefresher>(qualifier = named("jbai")) { JetBrainsAITokenRefresher(get<JetBrainsAccountProvider>()) }

    // Each of the two bindings builds its own separate JetBrainsAITokenRefresher instance.
    single<JBAIAccountProvider>(qualifier = named("jbai")) {JetBrainsAITokenRefresher(get<JetBrainsAccountProvider>())}

    single<AuthManager>(qualifier = named("jbai")) {
        CachingAuthManager(
            authManager = KeychainAuthManager(
                accountName = "JetBrains AI",
                keychain = get(),
                tokenRefresher = get(named("jbai")),
                serializer = JBAIToken.serializer(),
                clock = get()
            ),
            isNeedsExplicitInvalidation = true,
            scope = get<CoroutineScope>()
        )
    }
}
