package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.MutableStateFlow

/** The application's own state between runs (windows, navigation), kept in a file. */
interface ApplicationStateManager {
  val state: MutableStateFlow<ApplicationState>

  fun updateState(transform: ApplicationState.() -> ApplicationState)
}
