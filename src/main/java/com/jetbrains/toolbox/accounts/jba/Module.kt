/*
 * Wires the JetBrains account services into Koin as singletons. A caching auth manager wraps the
 * "jba"-qualified manager, and that one cached instance goes to both the account provider and the
 * token refresh scheduler. The provider is registered under two interfaces and also supplies the
 * "jba" auth interceptor.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.TokenRefreshScheduler
import com.jetbrains.toolbox.network.AuthInterceptor
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsJbaModule = module {
    single {
        JetBrainsAccountConfig(get(), get())
    }

    single<AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>>(named("jba-cached")) {
        // The "jba" qualifier names the keychain manager of accountsJbaKeychainAuthManagerModule; an unqualified
        // lookup won't resolve it.
        val origin = get<AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>>(named("jba"))
        CachingAuthManager(origin, false, get(), get())
    }

    single<JetBrainsAccountProvider> {
        // The positional get() calls resolve by parameter type. The seventh argument is pinned to
        // the cached manager, so the provider reads tokens through the same cache as the
        // scheduler.
        JetBrainsAccountProviderImpl(get(), get(), get(), get(), get(), get(), get(named("jba-cached")), get())
    }.binds(arrayOf(JetBrainsAccountProvider::class, AccountProvider::class))

    // Koin keys definitions by type and qualifier, so this interceptor and the scheduler below can
    // both carry "jba".
    single(named("jba")) { get<JetBrainsAccountProvider>().interceptor }.bind(AuthInterceptor::class)

    // created eagerly when the application starts: refreshes the tokens before they expire
    single(named("jba"), createdAtStart = true) {
        TokenRefreshScheduler(
            accountProvider = get<JetBrainsAccountProvider>(),
            authManager = get<AuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>>(named("jba-cached")),
            clock = get(),
            coroutineScope = get()
        )
    }
}
