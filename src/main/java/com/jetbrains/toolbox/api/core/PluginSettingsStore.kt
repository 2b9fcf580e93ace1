package com.jetbrains.toolbox.api.core

/**
 * Plain-text settings that a plugin keeps between runs, by key.
 */
interface PluginSettingsStore {
  /**
   * The value stored under [key], or null when there is none.
   */
  operator fun get(key: String): String?

  /**
   * Stores [value] under [key], replacing what was there.
   */
  operator fun set(key: String, value: String)
}
