/*
 * Watches the collector's exception list and decides for each non-empty batch whether to submit it
 * to the error-report service. Each batch is first logged as statistics counters. It is then
 * submitted straight away (sanitized) when automatic submission is on, skipped while the
 * unhandled-error screen is shown, or offered to the user through a snackbar. Reports leave the
 * collector's list once a choice counts as made, so unanswered ones remain there.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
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

class ExceptionReporter(
  private val exceptionCollector: ExceptionCollector,
  private val exceptionSubmitter: ExceptionSubmitter,
  private val snackbarManager: SnackbarManager,
  private val settings: StateFlow<SelfSettings>,
  private val osIntegrationManager: OSIntegrationManager,
  private val statisticsManager: StatisticsManager,
  private val coroutineScope: CoroutineScope = GlobalScope,
  private val viewUrlBase: String = "https://ea.jetbrains.com/browser/ea_reports/",
  private val uiGlobalState: UIGlobalState,
) {

  init {
    // Runs for the life of the scope; the filter skips the empty list left after every report has
    // been removed.
    coroutineScope.launch {
      exceptionCollector.exceptions
        .filter { it.isNotEmpty() }
        .collect { handle(it) }
    }
  }

  private suspend fun handle(exceptions: List<ExceptionData>) = with(exceptions) {
    exceptions.forEach {
      statisticsManager.logger.log(Fus.Counters.Exceptions.exception, it.className, it.shortStackTrace)
    }

    val submitAutomatically = settings.value.advanced.submitExceptionsAutomatically
    val (submit, userMadeChoiceExplicitly) = shouldBeSubmitted(submitAutomatically)
    // Removal runs before submission, so the list update it causes no longer holds this batch.
    removeIfConsideredHandled(submitAutomatically, userMadeChoiceExplicitly)

    // On the error screen without automatic submission, the batch was already removed above and is
    // not submitted.
    if (!submit) return@with

    // A null id drops that report, so three exceptions with one null id yield two URLs.
    val ids = exceptions
      .mapNotNull {
        // If user allowed to send reports automatically, we preemptively apply sanitization
        exceptionSubmitter.submit(if (submitAutomatically) it.sanitize() else it)
      }
    val urls = ids.map { URI(viewUrlBase + it) }


    if (urls.any()) {
      Logger.info("Submitted reports ${urls.joinToString()}")

      if (!submitAutomatically) {
        // Launched separately so handling does not wait for the user's reaction.
        coroutineScope.launch {
          val reaction = snackbarManager.showSnackbar(
            snackbarManager.exceptionSubmitted(urls.size)
          )

          if (reaction == SnackbarResult.PrimaryAction) {
            osIntegrationManager.openUrl(urls.first().toString())
          }
        }
      }
    }
  }

  /**
   * @returns a pair of booleans: first one indicates if handler believes exceptions should be submitted,
   * second one indicates if user made an explicit choice
   */
  private suspend fun List<ExceptionData>.shouldBeSubmitted(submitAutomatically: Boolean): Pair<Boolean, Boolean> {
    // If user already has chosen (or set up) automatic report submission or error dialog is shown,
    // we can handle it right away
    val isErrorScreen = uiGlobalState.state.value == UIModalState.UnhandledError
    // Returns (false, false) on the error screen, or (true, false) when submission is automatic.
    if (isErrorScreen || submitAutomatically) return Pair(submitAutomatically, false)

    val action = snackbarManager.showSnackbar(
      snackbarManager.exceptionOccurred(first().className, size)
    )

    // Any reaction except NoAction counts as an explicit choice, including declining.
    return Pair(action == SnackbarResult.PrimaryAction, action != SnackbarResult.NoAction)
  }

  /**
   * Remove the reports from collector if they already have been considered handled.
   */
  private fun List<ExceptionData>.removeIfConsideredHandled(submitAutomatically: Boolean, userMadeChoiceExplicitly: Boolean) {
    if (uiGlobalState.state.value == UIModalState.UnhandledError || submitAutomatically || userMadeChoiceExplicitly) {
      exceptionCollector.exceptions.update {
        // Set subtraction removes every equal entry, duplicates included.
        it - this.toSet()
      }
    }
  }
}
