/*
 * Adds a tray menu entry that opens the quick AI chat popup and records a usage statistic. The
 * entry is offered only while quick chat is enabled.
 */
package com.jetbrains.toolbox.ai.chat.ui

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.desktop.tray.TrayMenuExtraItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager

class AiChatTrayMenuItem(
    private val aiChatService: QuickAIChatService,
    private val statisticsManager: StatisticsManager,
) : TrayMenuExtraItem {
  override val name: LocalizableString = trl("Open Quick Access")

  /**
   * The getter reads the service on each access, so turning quick chat on or off shows without
   * rebuilding the item.
   */
  override val available: Boolean
    get() = aiChatService.isQuickChatEnabled

  override fun run() {
    aiChatService.showSpotlightPopup()
    statisticsManager.logger.log(
      Fus.Counters.WindowManagement.trayIconAction,
      FusEnums.TrayIconActions.CONTEXT_OPEN_QUICK_ACCESS)
  }
}
