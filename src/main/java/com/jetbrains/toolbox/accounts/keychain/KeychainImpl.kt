/*
 * Wraps a KeychainBackend so that each read and write holds one shared ReentrantLock and fails
 * fast on the main thread. In SNAPSHOT builds the service name is prefixed before it reaches the
 * backend. Errors are logged instead of thrown: a failed write is dropped, and a failed fetch
 * yields null. Two private extensions map between LookupResult and a nullable string, where null
 * means unavailable and an empty string means not found.
 */
package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.annotations.TestOnly
import org.tinylog.kotlin.Logger

/**
 * A Found holding an empty string becomes "", so converting it back through toLookupResult gives
 * NotFound.
 */
private fun LookupResult<String>.toNullableString(): String? = when (this) {
    is LookupResult.Found -> value
    is LookupResult.NotFound -> ""
    is LookupResult.Unavailable -> null
}

private fun String?.toLookupResult(): LookupResult<String> = when {
    // The null check runs first, so only a non-null string can reach the empty-string test.
    this == null -> LookupResult.Unavailable(reason = "unavailable")
    this == "" -> LookupResult.NotFound(reason = "not found")
    else -> LookupResult.Found(value = this)
}

/**
 * A [Keychain] implementation backed by a [KeychainBackend].
 */
class KeychainImpl constructor(
  private val keyring: KeychainBackend
) : Keychain {
  override val backend: String = keyring.name

  /**
   * Shared by the write and fetch paths, so only one backend call runs at a time.
   */
  private val myLock = ReentrantLock()

  /**
   * This allows us to separate snapshot service name from the actual release one.
   */
  @TestOnly
  fun getActualService(service: String): String =
    if (Build.isSNAPSHOT) "Toolbox Dev: $service" else service

  override suspend fun writeToKeychain(key: String, secret: String, service: String) {
    myLock.withLock {
      assertNotMainThread()

      val keychainService = getActualService(service)
      try {
        Logger.debug {
          "About to write into keychain '${keyring.name}': available=${keyring.isAvailable}, " +
            "service='$service', actualService='$keychainService', key='$key'"
        }
        keyring.setPassword(keychainService, key, secret)
      } catch (t: Throwable) {
        // The error is swallowed, so callers cannot tell a failed write from a successful one.
        Logger.error(t, "Failed to write key $key to keychain")
      }
    }
  }

  override fun fetchFromKeychainBlocking(key: String, service: String): String? {
    myLock.withLock {
      assertNotMainThread()

      val keychainService = getActualService(service)
      return try {
        Logger.debug {
          "About to fetch from keychain '${keyring.name}': available=${keyring.isAvailable}, " +
            "service='$service', actualService='$keychainService', key='$key'"
        }
        keyring.getPassword(keychainService, key)
      } catch (t: Throwable) {
        // Any exception from the backend, not only a missing entry, ends up as a null result.
        Logger.info(t, "Key $key not found in keychain: ${t.message}")
        null
      }
    }
  }
}
