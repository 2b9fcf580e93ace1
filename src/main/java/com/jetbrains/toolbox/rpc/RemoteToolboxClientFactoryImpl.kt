/*
 * Builds a RemoteToolboxClientImpl for each agent connection. Every client gets the same handshake
 * procedure, exit trigger, metrics flag, settings flow, dialog manager, clock and scheduler. Only
 * the process, the redeploy flag and the connection scope differ from call to call, so one factory
 * can serve any number of connections.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Makes [RemoteToolboxClientImpl]s that share this application's handshake, settings and dialogs.
 */
class RemoteToolboxClientFactoryImpl(
  private val handshakeProcedure: HandshakeProcedure,
  private val exitTrigger: ExitTrigger,
  private val logMetrics: Boolean,
  private val selfSettings: StateFlow<SelfSettings>,
  private val dialogManager: DialogManager,
  private val clock: Clock,
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
) : RemoteToolboxClientFactory {
  /**
   * isLightProcessClient is passed on as supportsRedeploy. create only builds the client; the
   * handshake runs when connect is called on the result.
   */
  override fun create(remoteToolProcess: RemoteToolboxProcess, isLightProcessClient: Boolean, scope: CoroutineScope): RemoteToolboxClient =
    RemoteToolboxClientImpl(
      process = remoteToolProcess,
      supportsRedeploy = isLightProcessClient,
      handshakeProcedure = handshakeProcedure,
      exitTrigger = exitTrigger,
      logMetrics = logMetrics,
      selfSettings = selfSettings,
      dialogManager = dialogManager,
      clock = clock,
      backgroundTaskScheduler = backgroundTaskScheduler,
      environmentConnectionScope = scope,
    )
}
