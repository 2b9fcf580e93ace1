/*
 * The three possible outcomes of one diagnostics collection: success, a timeout with its limit, or
 * a failure.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import kotlin.time.Duration

sealed interface DiagnosticsCollectionResult {

    class Failure(val exception: Exception) : DiagnosticsCollectionResult

    data class Timeout(val timeout: Duration) : DiagnosticsCollectionResult

    data object Success : DiagnosticsCollectionResult

}
