package com.jetbrains.app.ssh.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.transformWhile

/**
 * A shared flow that ends: values are sent with [onNext] and the end with [onFinish]; each
 * collector of [flow] gets the last [replay] values sent before it came, then the rest, and
 * completes at the end.
 */
class FinishMarkedSharedFlow<T>(replay: Int) {
  sealed interface Element {
    data class Next(val value: Any?) : Element

    data object Finish : Element
  }

  private val elements = MutableSharedFlow<Element>(replay = replay)

  @Suppress("UNCHECKED_CAST")
  val flow: Flow<T>
    get() = elements.transformWhile<Element, Any?> { emitNextElement(it) } as Flow<T>

  suspend fun onNext(value: T) {
    elements.emit(Element.Next(value))
  }

  suspend fun onFinish() {
    elements.emit(Element.Finish)
  }
}
