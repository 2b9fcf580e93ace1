package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.i18n.LocalizableUrl
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * Describes how the user can access an overview for a specific [ToolId].
 *
 * - [InApp] — the overview is reached through the tool with the given name.
 * - [Online] — the overview is reached through the given URL.
 */
sealed interface OverviewAccess {
  /**
   * Every variant carries the tool id, so callers can find the tool without checking which variant
   * they hold.
   */
  val toolId: ToolId

  data class InApp(override val toolId: ToolId, val toolName: String) : OverviewAccess

  data class Online(override val toolId: ToolId, val url: LocalizableUrl) : OverviewAccess
}
