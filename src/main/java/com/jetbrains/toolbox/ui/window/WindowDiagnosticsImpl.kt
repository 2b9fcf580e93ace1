/*
 * Builds a diagnostics snapshot on demand. Each entity from WindowEntity.all() maps to a
 * WindowStateEntry keyed by its id name, and on other platforms appKit is null.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.WindowDiagnostics
import com.jetbrains.toolbox.WindowDiagnosticsSnapshot
import com.jetbrains.toolbox.WindowStateEntry
import com.jetbrains.toolbox.macos.macosAppKitState

/**
 * Combined diagnostics: the state of every [WindowEntity] and, on macOS only, the AppKit-level state.
 */
class WindowDiagnosticsImpl : WindowDiagnostics {
  /**
   * Every call reads the current window state again, and nothing is cached between snapshots.
   */
  override fun snapshot(): WindowDiagnosticsSnapshot = WindowDiagnosticsSnapshot(
    windows = WindowEntity.all().map { e ->
      WindowStateEntry(
        id = e.id.name,
        visible = e.isVisible,
        minimized = e.isMinimized,
        focused = e.isFocused,
        primary = e.isPrimary,
      )
    },
    appKit = if (Os.isMac) macosAppKitState() else null,
  )
}
