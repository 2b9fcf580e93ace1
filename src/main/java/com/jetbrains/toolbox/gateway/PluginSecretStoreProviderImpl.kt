/*
 * Gives each plugin its own string secrets in a shared keychain, through a blocking store and a
 * suspending store that follow the same rules. The provider's two factory methods each pair the
 * one keychain with a plugin id and build a new store on every call. Each store operation first
 * checks its arguments. It then turns the caller's key into a keychain key derived from the plugin
 * id. Clearing a key writes an empty value, which get later reads back as null.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.api.core.PluginSecretStoreSuspending
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.security.sha256base64
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class PluginSecretStoreProviderImpl(
  private val keychain: Keychain,
) : PluginSecretStoreProvider {
  /**
   * Stores secrets in the keychain under a key built from the plugin id, the given key and a salt.
   * The salt is only a hash of the plugin id, so it obscures the stored key rather than securing it.
   */
  class PluginSecretStoreImpl(private val keychain: Keychain, private val pluginId: PluginId) :
    PluginSecretStore {
    /**
     * The salt is computed once per store, and the same id always gives the same salt, so entries
     * written earlier are found again.
     */
    private val salt = pluginId.id.sha256base64()
    /**
     * For plugin id p and key token, this yields p-token- followed by the salt, so equal keys from
     * different plugins land on different entries.
     */
    private fun effectiveKey(key: String) = "${pluginId.id}-$key-$salt"
    override fun get(key: String): String? {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.get' can't be empty" }
      return keychain.fetchFromKeychainBlocking(effectiveKey(key))?.nullIfEmpty
    }

    override fun set(key: String, value: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.set' can't be empty" }
      // An empty value is refused because clear uses the empty string to mark a removed secret.
      require(value.isNotEmpty()) { "'value' in 'PluginSecretStore.set' can't be empty" }
      keychain.writeToKeychainBlocking(effectiveKey(key), value)
    }

    override fun clear(key: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.clear' can't be empty" }
      keychain.writeToKeychainBlocking(effectiveKey(key), "")
    }
  }

  class PluginSecretStoreSuspendingImpl(
    private val keychain: Keychain,
    private val pluginId: PluginId,
  ) : PluginSecretStoreSuspending {
    private val salt = pluginId.id.sha256base64()
    private fun effectiveKey(key: String) = "${pluginId.id}-$key-$salt"

    override suspend fun get(key: String): String? {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.get' can't be empty" }
      // Any lookup result other than Found yields null, and a Found holding the empty value left
      // by clear is also turned into null.
      return when (val res = keychain.fetchFromKeychain(effectiveKey(key))) {
        is LookupResult.Found -> res.value.nullIfEmpty
        else -> null
      }
    }

    override suspend fun set(key: String, value: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.set' can't be empty" }
      require(value.isNotEmpty()) { "'value' in 'PluginSecretStore.set' can't be empty" }
      keychain.writeToKeychain(effectiveKey(key), value)
    }

    override suspend fun clear(key: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.clear' can't be empty" }
      keychain.writeToKeychain(effectiveKey(key), "")
    }
  }

  @Deprecated("Deprecated in supertype")
  override fun forPlugin(id: PluginId): PluginSecretStore {
    return PluginSecretStoreImpl(keychain, id)
  }

  override fun forPluginSuspending(id: PluginId): PluginSecretStoreSuspending {
    return PluginSecretStoreSuspendingImpl(keychain, id)
  }
}
