package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/** Whether the application runs in the background (no window shown). */
interface ApplicationBackgroundState {
  val isBackground: StateFlow<Boolean>
}
