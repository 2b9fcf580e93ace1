package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * This class collects exceptions caught by [ExceptionCollector], submits them to the EA server, and reports them to the user
 * @param exceptionCollector The source of exceptions
 * @param exceptionSubmitter The client that submits exceptions to the EA server
 * @param snackbarManager Used for displaying snackbars
 * @param settings To see if exceptions are to be submitted automatically
 * @param osIntegrationManager Used for opening exception web view in browser
 * @param statisticsManager Used for logging exceptions
 * @param coroutineScope The coroutine scope that will be used internally by this class
 * @param viewUrlBase The base URL of where report details pages live
 */
class ExceptionReporter(
  private val exceptionCollector: ExceptionCollector,
  private val exceptionSubmitter: ExceptionSubmitter,
  private val snackbarManager: SnackbarManager,
  private val settings: StateFlow<SelfSettings>,
  private val osIntegrationManager: OSIntegrationManager,
  private val statisticsManager: StatisticsManager,
  private val coroutineScope: CoroutineScope = GlobalScope,
  private val viewUrlBase: String = "https://reports.example/browser/ea_reports/"
) {

  init {
    coroutineScope.launch {
      // Skips empty lists, such as the one left after every exception was removed.
      exceptionCollector.exceptions
          .filter { it.isNotEmpty() }
          .collect { handleExceptions(it) }
    }
  }

  private suspend fun handleExceptions(exceptions: List<ExceptionData>) {
    for (exception in exceptions) {
      statisticsManager.logger.log(
        Fus.Counters.Exceptions.exception,
        exception.className,
        exception.shortStackTrace
      )
    }

    val canBeSubmittedAutomatically = settings.value.advanced.submitExceptionsAutomatically

    val result = if (canBeSubmittedAutomatically) {
      // Automatic submission acts as if the user pressed the primary action, so no prompt is
      // shown.
      SnackbarResult.PrimaryAction
    } else {
      snackbarManager.showSnackbar(
        snackbarManager.exceptionOccurred(exceptions.first().className, exceptions.size)
      )
    }

    if (result != SnackbarResult.NoAction) {
      // Exceptions are dropped only once the user acted on the snackbar. On NoAction they stay in
      // the collector and are offered again on the next emission. Exceptions added meanwhile are
      // kept because only this batch is removed.
      exceptionCollector.exceptions.update { it - exceptions.toSet() }
    }

    if (result != SnackbarResult.PrimaryAction) return

    val ids = exceptions.mapNotNull {
      // Automatic submissions are sanitized; ones the user approved are sent unchanged. A null id
      // drops that exception from the report list.
      exceptionSubmitter.submit(if (canBeSubmittedAutomatically) it.sanitize() else it)
    }
    val reports = ids.map { URI(viewUrlBase + it) }

    if (reports.any()) {
      Logger.info("Submitted reports ${reports.joinToString()}")

      if (!canBeSubmittedAutomatically) {
        // Launched separately so the next batch is handled without waiting on this snackbar.
        coroutineScope.launch {
          val snackbarResult =
            snackbarManager.showSnackbar(snackbarManager.exceptionSubmitted(reports.size))
          if (snackbarResult == SnackbarResult.PrimaryAction) {
            // Only the first report opens, even when several were submitted.
            osIntegrationManager.openUrl(reports.first().toString())
          }
        }
      }
    }
  }
}
