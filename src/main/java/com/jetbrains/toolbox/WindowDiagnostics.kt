/*
 * Contract for taking a snapshot of the current window diagnostics on demand.
 */
package com.jetbrains.toolbox

interface WindowDiagnostics {
    fun snapshot(): WindowDiagnosticsSnapshot
}
