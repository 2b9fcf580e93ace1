package com.jetbrains.app.keychain

/**
 * A store of secrets, each under a [service] name and a [key].
 */
interface Keychain {
  suspend fun read(service: String, key: String): LookupResult<String>

  suspend fun write(service: String, key: String, secret: String)
}

/**
 * A secret that should be in the keychain cannot be used.
 */
class KeychainSecretException(message: String, cause: Throwable?) : Exception(message, cause)
