package com.jetbrains.app.daemon.client.updates

import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse

/**
 * Asks whether the application has an update, when its daemon keeps failing to start.
 */
interface DaemonClientUpdateChecker {
  /** A snapshot build is never checked: it has no published updates. */
  val isApplicationSnapshot: Boolean

  /**
   * [reason] says why, [triggerCount] how many checks this client asked for so far, [exitCode] the
   * last launcher exit code, if the launcher ran.
   */
  suspend fun checkForUpdates(reason: String, triggerCount: Int, exitCode: Int?): UpdateCheckResponse
}
