package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.LookupResult

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.kernel.rete.UnsatisfiedMatchException

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tinylog.kotlin.Logger

fun CoroutineScope.handleSecrets(keychain: Keychain): Job = launch {
  // Each secret gets its own coroutine, so one waiting on an unavailable keychain does not hold up
  // the others.
  KeychainSecret.each().launchOnEach { secret ->
    handleSecret(secret, keychain)
  }
}

/**
 * If [secret] has no value it tries to fetch it from the keychain.
 * If it's found - [secret]'s value is updated.
 * If not - [secret] is deleted.
 *
 * If [secret] has a value or it was found, all changes to [secret]'s value are propagated into the keychain.
 */
private suspend fun handleSecret(
  secret: KeychainSecret,
  keychain: Keychain,
) {
  // An existing value skips the keychain read entirely.
  val secretAvailable: Boolean =
    secret.value?.let { true }
    ?: run {
      readSecretFromKeychain(secret, keychain)
    }

  if (!secretAvailable) {
    // secret is gone, nothing to write to the keychain
    return
  }

  writeSecretToKeychain(secret, keychain)
}

private suspend fun readSecretFromKeychain(
  secret: KeychainSecret,
  keychain: Keychain,
): Boolean {
  val secretId = secret.idString
  // Only Unavailable loops, retrying every 10 seconds with no limit; Found and NotFound both
  // return.
  while (true) {
    return when (val response = keychain.fetchFromKeychain(secretId)) {
      is LookupResult.Found -> {
        Logger.debug("Secret '$secretId' found in keychain")
        change {
          with(secret) { setSecret(response.value) }
        }
        true
      }
      is LookupResult.NotFound -> {
        // we can't do anything here - this secret is gone
        Logger.warn("Secret '$secretId' not found in keychain. Message: ${response.message}")
        change { secret.delete() }
        false
      }
      is LookupResult.Unavailable -> {
        Logger.info("Keychain is not available when reading secret '$secretId'. Message: ${response.message}")
        // retry after a delay
        delay(10.toDuration(DurationUnit.SECONDS))
        continue
      }
    }
  }
}

private suspend fun writeSecretToKeychain(
  secret: KeychainSecret,
  keychain: Keychain,
): Nothing {
  val secretId = secret.idString
  try {
    // Writes each value as it changes; null values are filtered out and never written.
    query { secret.value }.filterNotNullMaybe().launchOnEach {
      Logger.debug("Writing secret '$secretId' to keychain")
      keychain.writeToKeychain(secretId, it)
    }
  }
  catch (t: UnsatisfiedMatchException) {
    // secret was deleted. Cleaning the keychain as well
    withContext(NonCancellable) {
      // NonCancellable lets this cleanup write complete even if the enclosing job is being
      // cancelled.
      Logger.debug("Removing secret '$secretId' from keychain")
      keychain.writeToKeychain(secretId, "")
    }
    // Rethrown because this function returns Nothing and must never finish normally.
    throw t
  }
}
