/*
 * Koin module wiring enterprise accounts: a keychain-backed token refresh manager feeds a caching
 * auth manager, which is wrapped with the enterprise config overrides. The account provider
 * singleton is exposed under two interfaces, and its interceptor is also bound as an
 * AuthInterceptor.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.TokenRefreshManager
import com.jetbrains.toolbox.accounts.TokenRefreshScheduler
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainTokenRefreshManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.AuthInterceptor
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsEnterpriseModule = module {
  // Dependents fetch this with the same "enterprise" qualifier, because an unqualified get does
  // not match a named Koin definition.
  single<TokenRefreshManager>(named("enterprise")) {
    KeychainTokenRefreshManager(
      providerName = "Enterprise",
      keychain = get(),
      tokenRefresher = ToolboxEnterpriseTokenRefresher(get(), get()),
      serializer = OAuthSecureToken.serializer(),
      clock = get()
    )
  }

  single<AuthManager>(named("enterprise")) {
    // The config is read when this singleton is first resolved.
    val config = get<EnterpriseConfigManager>().config
    val manager: AuthManager = CachingAuthManager(get<TokenRefreshManager>(named("enterprise")), get(), forExternalUse = true)
    OverriddenAuthManager(config, manager, get())
  }

  single {
    // Only the fifth argument uses the enterprise qualifier; the others resolve unqualified
    // definitions.
    ToolboxEnterpriseAccountProviderImpl(get(), get(), get(), get(), get(named("enterprise")), get())
  } binds arrayOf(ToolboxEnterpriseAccountProvider::class, AccountProvider::class)
  single(named("enterprise")) {
    // Resolving this first builds the provider singleton.
    get<ToolboxEnterpriseAccountProvider>().interceptor
  } bind AuthInterceptor::class

  // Created eagerly so token refreshing starts with the module.
  single(named("enterprise"), createdAtStart = true) {
    // The cast passes the provider singleton typed as AccountProvider.
    TokenRefreshScheduler(
      get<ToolboxEnterpriseAccountProvider>() as AccountProvider,
      get<TokenRefreshManager>(named("enterprise")),
      get(),
      get()
    )
  }
}
