/*
 * A string consumer that ignores its input; the shared instance holds no state.
 */
package com.jetbrains.toolbox

internal class NoOpStringConsumer : (String) -> Unit {
  override fun invoke(s: String) {
    consume(s)
  }

  fun consume(s: String) {
    // no-op
  }

  companion object {
    val instance = NoOpStringConsumer()
  }
}
