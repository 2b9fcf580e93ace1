/*
 * Assembles the enterprise account stack in Koin. The keychain module registers a raw AuthManager
 * as "enterprise". The main module wraps it in a CachingAuthManager that refreshes on first read,
 * then in an OverriddenAuthManager given the enterprise config, and publishes the result as
 * "enterprise-overridden". The account provider and the token refresh scheduler both resolve that
 * one wrapped instance.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.TokenRefreshScheduler
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Registers the enterprise account module; it needs an [AuthManager] qualified as "enterprise",
 * e.g. the one from [accountsEnterpriseKeychainAuthManagerModule].
 * */
val accountsEnterpriseModule = module {
  // As a single, this reads the config value once, on first resolution, and keeps that value.
  single<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise-overridden")) {
    val config = get<EnterpriseConfigManager>().config
    OverriddenAuthManager(
      config,
      CachingAuthManager(
        get<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise")),
        refreshOnFirstGet = true,
        clock = get(),
        coroutineScope = get()
      ),
      coroutineScope = get()
    )
  }

  // The fifth argument is the overridden manager rather than the raw "enterprise" one; getOrNull
  // passes null for the last dependency when nothing is bound.
  single<ToolboxEnterpriseAccountProvider> {
    ToolboxEnterpriseAccountProviderImpl(
      get(),
      get(),
      get(),
      get(),
      get(named("enterprise-overridden")),
      get(),
      getOrNull()
    )
  }
  // Exposes the same provider instance under the generic AccountProvider type, qualified by the
  // provider's type name.
  single<AccountProvider<ToolboxEnterpriseAccount>>(named<ToolboxEnterpriseAccountProvider>()) { get<ToolboxEnterpriseAccountProvider>() }

  // bind also registers this interceptor as a plain AuthInterceptor, so unqualified lookups
  // resolve it too.
  single<AuthInterceptor>(named("enterprise")) { get<ToolboxEnterpriseAccountProvider>().interceptor } bind AuthInterceptor::class

  // created eagerly when the application starts
  single(named("enterprise"), createdAtStart = true) {
    // Uses the same overridden manager as the provider, so scheduled refreshes go through the
    // shared caching layer.
    TokenRefreshScheduler(
      accountProvider = get<ToolboxEnterpriseAccountProvider>(),
      authManager = get<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise-overridden")),
      clock = get(),
      coroutineScope = get()
    )
  }
}

/**
 * Enterprise AuthManager using Keychain storage.
 * */
val accountsEnterpriseKeychainAuthManagerModule = module {
  single<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise")) {
    val keychain = get<Keychain>()
    val downloadManager = get<BasicDownloadManager>()
    KeychainAuthManager(
      "Enterprise",
      keychain,
      ToolboxEnterpriseTokenRefresher(downloadManager, get()),
      OAuthSecureToken.serializer(),
      get(),
    )
  }
}
