/*
 * Models a value that is still loading, unavailable with a message, or loaded.
 */
package com.jetbrains.toolbox.common

sealed class LoadingState<out T> {
  data object Loading : LoadingState<Nothing>()
  data class Unavailable(val message: String) : LoadingState<Nothing>()
  data class Loaded<T>(val result: T) : LoadingState<T>()
}
