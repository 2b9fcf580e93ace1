package com.jetbrains.toolbox.lifecycle

import com.jetbrains.rhizomedb.ChangeScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

interface AppLifecycleTracker {

  val allowGeneralUi: StateFlow<Boolean>

  fun isDaemonModeInstall(): StateFlow<Boolean>

  suspend fun uiLaunch(): Boolean

  fun uiExitRequest(reason: String)

  fun registerProcessHandle(processHandle: ProcessHandle)

  /**
   * Declared to return Nothing, so this call never completes normally and ends only by throwing.
   */
  suspend fun ideDiscoveryConnection(discoveryId: Long): Nothing

  suspend fun <T> withActivity(activityName: String, exclusive: Boolean = false, block: suspend CoroutineScope.() -> T): T

  fun markStartupComplete(complete: Boolean)

  @ApiStatus.Internal
  fun temporarySuspendUiMode(delay: Duration)

  @ApiStatus.Internal
  fun getCurrentLifetimeItems(): List<String>

  @ApiStatus.Internal
  fun getAllowUiToDaemonTransition(): Boolean

  /**
   * The change scope is passed explicitly because the settings write must run inside a change.
   */
  @ApiStatus.Internal
  fun setAllowUiToDaemonTransition(scope: ChangeScope, value: Boolean)
}
