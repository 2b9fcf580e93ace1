/*
 * Common contract for platform password stores, keyed by service and account.
 */
package com.jetbrains.toolbox.keychain

interface KeychainBackend {
  fun isAvailable(): Boolean

  fun storePassword(serviceName: String, accountName: String, password: String)

  fun lookupPassword(serviceName: String, accountName: String): String?
}
