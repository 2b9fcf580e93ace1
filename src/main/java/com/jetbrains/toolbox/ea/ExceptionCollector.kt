package com.jetbrains.toolbox.ea

import kotlinx.coroutines.flow.MutableStateFlow

/** Keeps the exceptions caught in the application until they are reported. */
interface ExceptionCollector {
  /** The exceptions not reported yet; the reporter removes the ones it has sent. */
  val exceptions: MutableStateFlow<List<ExceptionData>>

  fun log(t: Throwable)
}
