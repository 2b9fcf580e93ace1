package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.i18n.LocalizableUrl
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * Sealed, so when expressions over InApp and Online stay exhaustive without an else branch.
 */
public sealed interface OverviewAccessTemplate {
  /**
   * The tool should open inside the Toolbox App.
   */
  public data class InApp(val toolId: ToolId) : OverviewAccessTemplate

  /**
   * The tool should open the provided url in the browser.
   */
  public data class Online(val toolId: ToolId, val url: LocalizableUrl) : OverviewAccessTemplate
}
