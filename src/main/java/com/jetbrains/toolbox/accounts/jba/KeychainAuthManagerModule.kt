package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * JetBrains Account AuthManager ("jba") keeping its tokens in the Keychain; the JBA token endpoint
 * refreshes them.
 */
val accountsJbaKeychainAuthManagerModule = module {
  single<AuthManager<*, *>>(named("jba")) {
    KeychainAuthManager(
      "JetBrains Account",
      get<Keychain>(),
      JetBrainsAccountTokenRefresher(get(), get(), get<JetBrainsAccountConfig>(), get()),
      JetBrainsAccountSecureToken.serializer(),
      get(),
    )
  }
}
