package com.jetbrains.toolbox.process

// No-op callback for string values
internal object NotNullStringAction : (String) -> Unit {
  override fun invoke(p1: String) {
  }
}
