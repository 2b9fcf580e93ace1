package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.Keychain

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filterIsInstance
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
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

import org.tinylog.kotlin.Logger

fun CoroutineScope.handleSecrets(keychain: Keychain): Job = launch {
  // Each kind of secret is its own entity type; each secret gets its own coroutine, so one waiting
  // on an unavailable keychain does not hold up the others.
  each(EntityType).filterIsInstance<KeychainSecretEntityType<*, *>>().launchOnEach { type ->
    @Suppress("UNCHECKED_CAST")
    type as KeychainSecretEntityType<KeychainSecret<Any>, Any>
    type.each().launchOnEach { secret ->
      handleSecret(secret, type.serializer, keychain)
    }
  }
}

/**
 * If [secret] has no state (a secret restored from storage: the value is never stored with it) it
 * tries to fetch it from the keychain, where it is kept as JSON of [serializer].
 * If it's found - [secret]'s value is updated.
 * If not - [secret] fails with the reason.
 *
 * Then all changes to [secret]'s value are propagated into the keychain.
 */
private suspend fun <V : Any> handleSecret(
  secret: KeychainSecret<V>,
  serializer: KSerializer<V>,
  keychain: Keychain,
): Nothing {
  // An existing state skips the keychain read entirely.
  if (secret.state == null) {
    readSecretFromKeychain(secret, serializer, keychain)
  }

  writeSecretToKeychain(secret, serializer, keychain)
}

private suspend fun <V : Any> readSecretFromKeychain(
  secret: KeychainSecret<V>,
  serializer: KSerializer<V>,
  keychain: Keychain,
) {
  // Only Unavailable loops, retrying every 10 seconds with no limit; Found and NotFound both
  // return.
  while (true) {
    return when (val response = keychain.fetchFromKeychain(secret.accountId, secret.serviceId)) {
      is LookupResult.Found -> {
        Logger.debug("$secret found in keychain")
        val value = runCatching { Json.decodeFromString(serializer, response.value) }
        change {
          value.fold({ secret.setSecret(it) }, { secret.setFailure("$secret can't be read from keychain", it) })
        }
      }
      is LookupResult.NotFound -> {
        // we can't do anything here - this secret is gone
        Logger.warn("$secret not found in keychain. Message: ${response.reason}")
        change { secret.setFailure("$secret not found in keychain: ${response.reason}", null) }
      }
      is LookupResult.Unavailable -> {
        Logger.info("Keychain is not available when reading $secret. Message: ${response.reason}")
        // retry after a delay
        delay(10.toDuration(DurationUnit.SECONDS))
        continue
      }
    }
  }
}

private suspend fun <V : Any> writeSecretToKeychain(
  secret: KeychainSecret<V>,
  serializer: KSerializer<V>,
  keychain: Keychain,
): Nothing {
  // Read once: the names serve to remove the secret after it is deleted.
  val (account, service, name) = Triple(secret.accountId, secret.serviceId, secret.toString())
  try {
    // Writes each value as it changes; a cleared secret is removed, a failed read writes nothing.
    query { secret.state }.launchOnEach { state ->
      when {
        state is KeychainSecretState.Value -> {
          Logger.debug("Writing $name to keychain")
          keychain.writeToKeychain(account, Json.encodeToString(serializer, state.value), service)
        }
        state is KeychainSecretState.Failure && state.deleted -> {
          Logger.debug("Removing cleared $name from keychain")
          keychain.writeToKeychain(account, "", service)
        }
      }
    }
  }
  catch (t: UnsatisfiedMatchException) {
    // secret was deleted. Cleaning the keychain as well
    withContext(NonCancellable) {
      // NonCancellable lets this cleanup write complete even if the enclosing job is being
      // cancelled.
      Logger.debug("Removing deleted $name from keychain")
      keychain.writeToKeychain(account, "", service)
    }
    // Rethrown because this function returns Nothing and must never finish normally.
    throw t
  }
}
