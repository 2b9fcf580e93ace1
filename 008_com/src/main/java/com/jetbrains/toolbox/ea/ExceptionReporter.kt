/*
 * Watches the collector's pending list and handles every non-empty value as one batch: it may show
 * a snackbar, removes the batch, and submits it if asked. The internal exceptionAnalyzer setting
 * turns the snackbar on; when it is off, the result counts as SecondaryAction, so batches are
 * cleared but not submitted. Returned ids become report URIs under viewUrlBase, which go to the OS
 * integration.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SelfSettings

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

class ExceptionReporter(
    private val exceptionCollector: ExceptionCollector,
    private val exceptionSubmitter: ExceptionSubmitter,
    private val snackbarManager: SnackbarManager,
    private val settings: StateFlow<SelfSettings>,
    private val osIntegrationManager: OSIntegrationManager,
    private val coroutineScope : CoroutineScope = GlobalScope,
    private val viewUrlBase : String = "https://reports.example/browser/ea_reports/"
) {
    init {
        coroutineScope.launch {
            exceptionCollector.exceptions
                .filter { it.isNotEmpty() }
                .collect { exceptions ->
                    val result = if (settings.value.internal.exceptionAnalyzer) {
                        val info = snackbarManager.exceptionOccurred(
                            exceptions.first().t::class.simpleName, exceptions.size
                        )

                        snackbarManager.showSnackbar(info)
                    } else {
                        SnackbarResult.SecondaryAction
                    }

                    // On NoAction the batch stays pending; any other result removes only these
                    // entries, so exceptions logged meanwhile survive.
                    if (result != SnackbarResult.NoAction) {
                        exceptionCollector.exceptions.update { it - exceptions.toSet() }
                    }

                    // Only PrimaryAction leads to submission.
                    if (result != SnackbarResult.PrimaryAction) return@collect

                    // Entries whose submit returns null produce no report link.
                    val ids = exceptions.mapNotNull { exceptionData ->
                        exceptionSubmitter.submit(exceptionData)
                    }
                    val reports = ids.map { URI("$viewUrlBase$it") }

                    if (reports.any()) {
                        Logger.info("Submitted reports " + reports.joinToString())
                        // Runs in its own coroutine, so collection goes on without waiting for the
                        // reports to be shown.
                        coroutineScope.launch {
                            osIntegrationManager.showSubmittedReports(reports)
                        }
                    }
                }
        }
    }
}
