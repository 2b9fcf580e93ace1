package com.jetbrains.toolbox.api.core.util

/**
 * A value that may still be loading.
 */
sealed interface LoadableState<out T> {
  /**
   * Not loaded yet.
   */
  object Loading : LoadableState<Nothing> {
    override fun toString(): String = "Loading"
  }

  /**
   * Loaded.
   */
  data class Value<out T>(val value: T) : LoadableState<T>
}
