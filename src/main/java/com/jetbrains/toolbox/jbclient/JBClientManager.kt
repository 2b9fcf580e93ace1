package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ChannelId
import java.net.URI
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.StateFlow

/**
 * Installs (when missing) and launches the JetBrains Client of a given version.
 */
interface JBClientManager {
  /**
   * Starts the client joining [joinLink] (with [token] as its one-time token, when given) and
   * returns at once: the channel of the client (null when none was found or could be installed) and
   * the launch's progress, which ends with one [JBClientLaunchStage.Finished]. [timeout] (in
   * milliseconds) bounds the wait for the client's channel to become idle. [processTerminationAction]
   * runs when the launched process exits.
   */
  suspend fun launch(
    version: ToolCounterpart.IntelliJToolCounterpart,
    joinLink: URI,
    token: String? = null,
    installIfMissing: Boolean = true,
    timeout: Long = 5.minutes.inWholeMilliseconds,
    processTerminationAction: (() -> Unit)? = null,
  ): Pair<ChannelId?, StateFlow<JBClientLaunchStage>>

  sealed interface JBClientLaunchStage {
    data object Starting : JBClientLaunchStage

    data object Downloading : JBClientLaunchStage

    data class Finished(val result: Boolean) : JBClientLaunchStage
  }
}
