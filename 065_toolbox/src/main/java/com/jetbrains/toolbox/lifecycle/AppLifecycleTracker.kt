package com.jetbrains.toolbox.lifecycle

import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

interface AppLifecycleTracker {
  /**
   * Launch the UI of the application. This is the launch point where Toolbox will start the UI.
   */
  suspend fun uiLaunch(): Boolean
  fun uiExitRequest(reason: String)

  /**
   * Returns Nothing, so it never completes normally; code after a call runs only if it throws and
   * the exception is caught.
   */
  suspend fun ideDiscoveryConnection(timeout: Long): Nothing

  suspend fun <T> withActivity(name: String, failureSensitive: Boolean = false, block: suspend CoroutineScope.() -> T): T
  fun markStartupComplete(successful: Boolean)
  @get:ApiStatus.Internal
  val currentLifetimeItems: List<String>
}
