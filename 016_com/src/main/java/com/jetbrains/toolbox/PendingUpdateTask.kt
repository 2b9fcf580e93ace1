/*
 * Under the reporter's state lock, it loads the remote config and builds a pending payload. When a
 * payload exists, it sends it if isUpdateAvailable and isEnabled both return true, and otherwise
 * resets the state file.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock

private class PendingUpdateTask(private val provider: ProjectProvider) : () -> Unit {

  override fun invoke() {
    refresh()
  }

  fun refresh() {
    val strings = EnvUtils.strings
    DiagnosticsReporter.getStateLock(provider.reporter).withLock {
      DiagnosticsReporter.loadRemoteConfigFor(provider.reporter)
      val pendingUpdate = DiagnosticsReporter.buildPayloadFor(provider.reporter)

      if (pendingUpdate != null) {
        if (DiagnosticsReporter.isUpdateAvailable(provider.reporter) && DiagnosticsReporter.isEnabled(provider.reporter)) {
          DiagnosticsReporter.sendReportFor(provider.reporter, pendingUpdate)
          // After a send, the state file is reset only when EnvUtils.strings is non-null.
          if (strings != null) {
            DiagnosticsReporter.resetStateFile(provider.reporter)
          }
        }
        else {
          DiagnosticsReporter.resetStateFile(provider.reporter)
        }
      }
    }
  }
}
