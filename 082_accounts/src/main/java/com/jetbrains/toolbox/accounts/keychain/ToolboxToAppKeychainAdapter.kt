package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.app.keychain.Keychain
import com.jetbrains.app.keychain.LookupResult

/**
 * Exposes the Toolbox keychain as an app keychain, storing every entry under
 * a service name prefixed with "Toolbox".
 */
internal class ToolboxToAppKeychainAdapter(
  private val delegate: com.jetbrains.toolbox.Keychain,
) : Keychain {
  override suspend fun read(service: String, key: String): LookupResult<String> {
    // The delegate takes the key first, then the prefixed service name.
    return delegate.fetchFromKeychain(key, keychainService(service))
  }

  override suspend fun write(service: String, key: String, secret: String) {
    delegate.writeToKeychain(key, secret, keychainService(service))
  }

  /**
   * An empty service maps to plain "Toolbox". Any other maps to "Toolbox: <service>", so "sync"
   * becomes "Toolbox: sync".
   */
  private fun keychainService(service: String): String {
    return if (service.isEmpty()) {
      "Toolbox"
    } else {
      "Toolbox: $service"
    }
  }
}
