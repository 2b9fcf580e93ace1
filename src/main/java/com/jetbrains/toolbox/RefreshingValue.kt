package com.jetbrains.toolbox

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * A value that starts as [fallback] and is replaced by what [fetch] returns, fetched once in the
 * given scope. A failed fetch keeps the fallback. Read through property delegation (`val v by ...`).
 */
class RefreshingValue<T> private constructor(fallback: T) : ReadOnlyProperty<Any?, T> {
  @Volatile
  var value: T = fallback
    private set

  override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

  companion object {
    fun <T> refreshing(coroutineScope: CoroutineScope, fallback: T, fetch: suspend () -> T): RefreshingValue<T> {
      val refreshingValue = RefreshingValue(fallback)
      coroutineScope.launch {
        try {
          refreshingValue.value = fetch()
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          Logger.warn(e) { "Failed to fetch the value, the fallback stays in use" }
        }
      }
      return refreshingValue
    }

    @JvmName("refreshingIn")
    fun <T> CoroutineScope.refreshing(fallback: T, fetch: suspend () -> T): RefreshingValue<T> =
      refreshing(this, fallback, fetch)
  }
}
