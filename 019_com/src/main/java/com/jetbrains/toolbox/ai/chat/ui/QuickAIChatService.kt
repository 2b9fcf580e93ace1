/*
 * Shows a small quick-chat popup window and, once a message is sent from it, swaps it for a larger
 * chat dialog opened with that message. Which windows are open is read back each time from window
 * entities looked up by the ids ChatDialogId and QuickChatPopupId, and windows are closed by
 * deleting those entities inside `change` transactions. The popup only opens when station mode is
 * on in the settings. The chat dialog shows a header with a button that moves the chat to the main
 * window, followed by the chat view itself.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.ui.state.withChatKernel
import com.jetbrains.toolbox.ai.chat.ui.spotlight.AISpotlightView
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.DatabaseChangeEffect
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.theme.ChatBackgroundColors
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.BackgroundColorsEffect
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.OpenInMainWindowAction
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.WindowEntity
import com.jetbrains.toolbox.ui.window.WindowGrowPolicy

import fleet.kernel.change

import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * The scope lets callers that cannot suspend, such as UI handlers, start the suspending popup
 * logic.
 */
class QuickAIChatService(private val windowManager: ComposeWindowManager,
                         private val settingsManager: SettingsManager,
                         private val i18n: I18n,
                         private val scope: CoroutineScope) {

  /**
   * Each read looks the entity up again, so two reads in a row can give different answers.
   */
  private val chatDialog: WindowEntity?
    get() = WindowEntity.getOrNull(ChatDialogId)

  private val quickChatPopup: WindowEntity?
    get() = WindowEntity.getOrNull(QuickChatPopupId)

  /**
   * The settings value must be a SelfSettings; the `as` cast throws for any other type.
   */
  fun isQuickChatEnabled(): Boolean {
    return (settingsManager.settings.value as SelfSettings).internal.isStationMode
  }

  fun showSpotlightPopup() {
    scope.launch { showSpotlightPopupImpl() }
  }

  /**
   * Works as a toggle: if the popup is open it is closed and nothing else happens; otherwise any
   * open chat dialog is closed and a new popup is shown.
   */
  suspend fun showSpotlightPopupImpl() {
    if (!isQuickChatEnabled()) {
      return
    }

    if (quickChatPopup != null) {
      // The getter is read again inside the transaction, so the delete is skipped if the popup
      // closed after the check above.
      change {
        quickChatPopup?.let { delete(it) }
      }
    }
    else {
      // Opening the popup replaces an open chat dialog instead of stacking on top of it.
      if (chatDialog != null) {
        change {
          chatDialog?.let { delete(it) }
        }
      }

      val spotlightSize = AI_CHAT_SIZES.SPOTLIGHT_SIZE
      // Horizontally centered, a bit below the vertical middle
      val spotlightPosition = WindowPosition(BiasAlignment(0f, 0.6f))
      windowManager.showDialog(QuickChatPopupId, spotlightSize, WindowGrowPolicy.Vertical, Alignment.BottomCenter,
                               position = spotlightPosition, title = "Quick Chat",
                               canResize = true, canMaximize = false, canMinimize = true, isUtilityWindow = true) { quickAccessWindow ->

        val statisticsManager = LocalStatisticsManager.current
        with(LocalDensity.current) {
          // Clears the current session when the popup content starts, so the spotlight does not
          // start on a previously selected chat.
          DatabaseChangeEffect(Unit) { ChatCommonStateEntity.setCurrentSession(null) }

          // The model chosen in this new chat state is the one passed into the chat body when a
          // message is sent.
          val state = ChatTransientStateEntity.newChat()
          withChatKernel {
            val coroutineScope = rememberCoroutineScope()
            AISpotlightView(onSend = changeDatabase { message: String ->
              if (message.isNotEmpty()) {
                statisticsManager.logger.log(Fus.Counters.WindowManagement.quickAccessStartChat)
                val createNewChatBody = createNewChatBody(state.llm, message)
                // The dialog position is taken from the popup before the popup is deleted below,
                // because it reads the popup's current position.
                val dialogPosition = calcDialogPosition(quickAccessWindow.state.position)
                coroutineScope.launch {
                  change {
                    delete(quickAccessWindow)
                  }
                  windowManager.showDialog(
                    ChatDialogId, AI_CHAT_SIZES.DIALOG_SIZE, minimumSize = AI_CHAT_SIZES.DIALOG_MIN_SIZE,
                    position = dialogPosition, title = i18n.tr("Chats"), canMinimize = false
                  ) {
                    ChatDialogContent(createNewChatBody)
                    LaunchedEffect(Unit) {
                      statisticsManager.logger.log(Fus.Counters.WindowManagement.windowShownEvent, FusEnums.ReportedWindow.AI_CHAT)
                    }
                  }
                }
              }
            })
          }

          LaunchedEffect(Unit) {
            statisticsManager.logger.log(Fus.Counters.WindowManagement.windowShownEvent, FusEnums.ReportedWindow.QUICK_ACCESS)
          }
        }
      }
    }
  }

  /**
   * Keeps the x coordinate and lines up the bottom edges of the two windows. For example, a popup
   * at y = 500 that is 120 high, with a dialog 600 high, gives a dialog y of 500 + 120 - 600 = 20.
   */
  private fun calcDialogPosition(spotlightPosition: WindowPosition): WindowPosition {
    return WindowPosition(
      spotlightPosition.x,
      spotlightPosition.y + AI_CHAT_SIZES.SPOTLIGHT_SIZE.height - AI_CHAT_SIZES.DIALOG_SIZE.height)
  }

  @Composable
  private fun OpenChatInFullWindow(record: ChatSessionEntity, modifier: Modifier = Modifier) {
    val s = LocalI18n.current.tr("Open Chats in main window")
    // The action makes this chat record the current session, so the main window's "ai-chat" screen
    // can open on the same chat.
    OpenInMainWindowAction(modifier, s,
                           screen = Screen.RhizomeBacked("ai-chat"), enabled = true, reportedWindow = FusEnums.ReportedWindow.AI_CHAT,
                           action = changeDatabase { ChatCommonStateEntity.setCurrentSession(record) })
  }

  @Composable
  private fun ChatDialogContent(chatState: ChatSessionEntity) {
    BackgroundColorsEffect(ChatBackgroundColors)
    CloseOnEscAction()
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      val customHeader = LocalNativeWindowHeaderBridge.current
      // When a native window header is present, the button is padded by the header's left and
      // right insets and sized to the header height so it sits in the title bar. Without one, a
      // weighted spacer pushes the button to the right edge of a full-width row.
      if (customHeader != null) {
        Box(modifier = Modifier.padding(start = customHeader.leftInset.dp, end = customHeader.rightInset.dp), contentAlignment = Alignment.TopEnd) {
          ViewTopSpacer()
          OpenChatInFullWindow(chatState, Modifier.height(customHeader.height.dp))
        }
      }
      else {
        Row(modifier = Modifier.align(Alignment.End).fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
          Spacer(Modifier.weight(1f))
          OpenChatInFullWindow(chatState)
        }
      }
    }
    // The chat view is placed after the header column.
    Chat()
  }
}
