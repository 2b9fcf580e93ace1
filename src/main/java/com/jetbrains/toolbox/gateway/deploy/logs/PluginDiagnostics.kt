package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticCollectionContext
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import okio.Path

/**
 * Applies to each collector separately, so a step over several providers can take this long once
 * per provider.
 */
val PLUGIN_DIAGNOSTICS_TIMEOUT = 60.seconds

/**
 * Collects the diagnostics from a single [DiagnosticInfoCollector].
 *
 * The collection is bounded by [PLUGIN_DIAGNOSTICS_TIMEOUT]: once the timeout expires, the collection is abandoned and reported as a timeout.
 */
internal suspend fun DiagnosticInfoCollector.collectAdditionalDiagnosticsSafely(
    folder: Path,
    context: DiagnosticCollectionContext,
): DiagnosticsCollectionResult = try {
    // A null result means the timeout expired; withTimeoutOrNull absorbs its own timeout, so the
    // catch below only sees exceptions from the collector.
    if (withTimeoutOrNull(PLUGIN_DIAGNOSTICS_TIMEOUT) { collectAdditionalDiagnostics(folder.toNioPath(), context) } != null) {
        DiagnosticsCollectionResult.Success
    } else {
        DiagnosticsCollectionResult.Timeout(PLUGIN_DIAGNOSTICS_TIMEOUT)
    }
} catch (exception: Exception) {
    // Let cancellation propagate instead of reporting it as a failure.
    currentCoroutineContext().ensureActive()
    DiagnosticsCollectionResult.Failure(exception)
}
