/*
 * Builds a reactive query that is true while any visible window wants a dock icon, and collects it
 * into a DockIconCollector.
 */
package com.jetbrains.toolbox.ui.window

import fleet.kernel.rete.collect
import fleet.kernel.rete.query

internal suspend fun ComposeWindowsService.watchDockIconVisibility() {
  val showDockIconQuery = query {
    WindowEntity.all().any { windowEntity ->
      windowEntity.isVisible() && windowEntity.info.showDockIcon
    }
  }
  collect(showDockIconQuery, DockIconCollector())
}
