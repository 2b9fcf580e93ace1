/*
 * Bundles the per-window entries with AppKit state, which may be null.
 */
package com.jetbrains.toolbox

data class WindowDiagnosticsSnapshot(
    val windows: List<WindowStateEntry>,
    val appKit: MacosAppKitState?,
)
