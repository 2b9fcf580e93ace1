/*
 * Wires Space account support into Koin as lazily created singletons. A keychain-backed auth
 * manager under the "space" qualifier is wrapped by a caching manager under "space-cached". The
 * account provider takes the cached manager, and the "space" interceptor is read from that
 * provider, so resolving the interceptor builds the whole chain.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.network.AuthInterceptor
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsSpaceModule = module {
    single { SpaceDetailsProvider }
    // Both auth managers share one generic type, so the qualifiers are what keep them apart.
    single<AuthManager<SpaceAccount, OAuthSecureToken>>(named("space")) {
        KeychainAuthManager(
            "Space",
            get(),
            SpaceTokenRefresher(get(), get()),
            OAuthSecureToken.serializer(),
            get()
        )
    }

    // The caching manager pulls the keychain manager by its "space" qualifier.
    single<AuthManager<SpaceAccount, OAuthSecureToken>>(named("space-cached")) {
        CachingAuthManager(
            get<AuthManager<SpaceAccount, OAuthSecureToken>>(named("space")),
            false,
            get(),
            get()
        )
    }

    // Binding both interfaces makes either lookup return this same instance.
    single {
        SpaceAccountProviderImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(named("space-cached")),
            get()
        )
    } binds arrayOf(SpaceAccountProvider::class, AccountProvider::class)

    single<AuthInterceptor>(named("space")) { get<SpaceAccountProvider>().interceptor } bind AuthInterceptor::class
}
