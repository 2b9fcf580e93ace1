/*
 * Declares the contract for tracking the app's lifecycle: UI launch and exit requests, process
 * handles, IDE discovery connections and named activities. UI and daemon-install state are exposed
 * as StateFlows.
 */
package com.jetbrains.toolbox.lifecycle

import com.jetbrains.rhizomedb.ChangeScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

interface AppLifecycleTracker {

  val allowGeneralUi: StateFlow<Boolean>

  val isDaemonModeInstall: StateFlow<Boolean>

  suspend fun uiLaunch(): Boolean

  fun uiExitRequest(reason: String)

  fun registerProcessHandle(processHandle: ProcessHandle)

  /**
   * The Nothing return type means this never completes normally. It either suspends until
   * cancelled or throws.
   */
  suspend fun ideDiscoveryConnection(pid: Long): Nothing

  suspend fun <T> withActivity(activityName: String, selfRestartBlocked: Boolean = false, block: suspend CoroutineScope.() -> T): T

  fun markStartupComplete(complete: Boolean)

  @ApiStatus.Internal
  fun temporarySuspendUiMode(delay: Duration)

  @get:ApiStatus.Internal
  val currentLifetimeItems: List<String>

  @get:ApiStatus.Internal
  val allowUiToDaemonTransition: Boolean

  /**
   * Takes the change scope as a context because the settings write must run inside a change.
   */
  @ApiStatus.Internal
  context(_: ChangeScope)
  fun setAllowUiToDaemonTransition(value: Boolean)
}
