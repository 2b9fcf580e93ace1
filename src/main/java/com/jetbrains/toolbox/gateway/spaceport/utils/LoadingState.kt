package com.jetbrains.toolbox.gateway.spaceport.utils

/**
 * A value loaded from the server: still [Loading], [Loaded] with its [Loaded.result], or [Failed].
 */
sealed interface LoadingState<out T> {
  data object Loading : LoadingState<Nothing>
  data class Loaded<T>(val result: T) : LoadingState<T>
  data object Failed : LoadingState<Nothing>
}
