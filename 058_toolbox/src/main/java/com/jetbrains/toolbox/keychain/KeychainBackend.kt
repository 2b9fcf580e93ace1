/*
 * The common contract for keychains: an availability check, a nullable lookup, and a store.
 */
package com.jetbrains.toolbox.keychain

interface KeychainBackend {
  fun isAvailable(): Boolean

  fun lookupPassword(scope: String, key: String): String?

  fun storePassword(scope: String, key: String, secret: String)
}
