package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.TokenRefreshManager
import com.jetbrains.toolbox.accounts.keychain.KeychainTokenRefreshManager
import com.jetbrains.toolbox.network.AuthInterceptor
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsJbaModule = module {
    single {
        JetBrainsAccountConfig(get(), get())
    }

    single<TokenRefreshManager>(named("jba")) {
        val keychain: Keychain = get()
        val refresher = JetBrainsAccountTokenRefresher(get(), get(), get(), get())
        KeychainTokenRefreshManager(
            "JetBrains Account",
            keychain,
            refresher,
            JetBrainsAccountSecureToken.serializer(),
            get()
        )
    }

    single<AuthManager>(named("jba")) {
        // The "jba" qualifier must match the refresh manager above; an unqualified lookup won't
        // resolve it.
        val refresher = get<TokenRefreshManager>(named("jba"))
        CachingAuthManager(refresher, get(), false)
    }

    // Both JetBrainsAccountProvider and AccountProvider lookups return this same instance.
    single<JetBrainsAccountProvider> {
        JetBrainsAccountProviderImpl(get(), get(), get(), get(), get(), get(), get(named("jba")), get())
    }.binds(arrayOf(JetBrainsAccountProvider::class, AccountProvider::class))

    // The interceptor is read from the provider singleton, so AuthInterceptor under "jba" is the
    // provider's own instance.
    single(named("jba")) { get<JetBrainsAccountProvider>().interceptor }.bind(AuthInterceptor::class)
}
