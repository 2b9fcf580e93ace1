/*
 * Handles a deque of exception data either by submitting every entry or by dropping them all,
 * depending on the current auto-submit setting. Each entry is sanitized and sent, and each
 * returned value becomes a view URI that is logged.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.app.observability.diogen.ExceptionData
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger
import java.net.URI
import java.util.Deque

class HeadlessExceptionReporter(
  private val exceptionSubmitter: ExceptionSubmitter,
  private val settings: StateFlow<SelfSettings>,
  coroutineScope: CoroutineScope = GlobalScope,
  private val viewUrlBase: String = "https://ea.jetbrains.com/browser/ea_reports/",
) : ExceptionReporterBase(coroutineScope) {
  override suspend fun handle(exceptions: Deque<ExceptionData>) {
    // The setting is read from the flow's current value on every call, so a change applies from
    // the next batch on.
    if (settings.value.advanced.submitExceptionsAutomatically) {
      submit(exceptions)
    }
    // Cleared even when automatic submission is off, so those errors are discarded, not kept for
    // later.
    exceptions.clear()
  }

  private suspend fun submit(exceptions: Collection<ExceptionData>) {
    val reports =
      exceptions.mapNotNull { it ->
        try {
          exceptionSubmitter.submit(it.sanitize())
        } catch (e: CancellationException) {
          // Rethrown so that coroutine cancellation stops the loop instead of being logged as a
          // failed report.
          throw e
        } catch (e: Exception) {
          Logger.warn(e) { "Failed to submit exception report" }
          // A failed entry maps to null and is skipped, so one failure does not stop the rest from
          // being sent.
          null
        }
      }.map { URI(viewUrlBase + it) }
    if (reports.any()) {
      Logger.info("Submitted reports ${reports.joinToString { it.toString() }}")
    }
  }
}
