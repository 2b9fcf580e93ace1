package com.jetbrains.toolbox.process

// No-op callback for string values
internal object NotNullStringConsumer : (String) -> Unit {
  override fun invoke(p1: String) {
  }
}
