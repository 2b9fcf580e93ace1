package com.jetbrains.toolbox.api.core

/**
 * Secrets that a plugin keeps in the system keychain, by key.
 */
@Deprecated("Blocks the calling thread; use PluginSecretStoreSuspending")
interface PluginSecretStore {
  /**
   * The secret stored under [key], or null when there is none.
   */
  fun get(key: String): String?

  /**
   * Stores [value] under [key]; neither may be empty.
   */
  fun set(key: String, value: String)

  /**
   * Forgets the secret stored under [key].
   */
  fun clear(key: String)
}

/**
 * Secrets that a plugin keeps in the system keychain, by key, without blocking.
 */
interface PluginSecretStoreSuspending {
  suspend fun get(key: String): String?

  suspend fun set(key: String, value: String)

  suspend fun clear(key: String)
}
