package com.jetbrains.toolbox.process

/**
 * A consumer that ignores every string it receives.
 */
private object NullCheckingStringConsumer : (String) -> Unit {
  override fun invoke(string: String) = Unit
}
