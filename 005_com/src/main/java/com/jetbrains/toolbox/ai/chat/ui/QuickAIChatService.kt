/*
 * Shows a quick-chat popup a little below the screen's middle; when a message is submitted, the
 * popup is replaced by a larger chat dialog that starts with that message. The service tracks at
 * most one popup and one dialog through two nullable window fields, which DisposableEffects set
 * when a window enters composition and clear when it leaves. showSpotlightPopup works as a toggle:
 * a second call closes the open popup, and opening a popup first closes any open dialog. The
 * dialog has a button that moves the chat into the main window.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import com.jetbrains.toolbox.ai.chat.ui.spotlight.AISpotlightView
import com.jetbrains.toolbox.ai.chat.ui.state.withChatKernel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.LocalCustomHeaderInfo
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.BackgroundColorsEffect
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.OpenInMainWindowAction
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.Up
import kotlinx.coroutines.launch
import org.jetbrains.crystal.WindowDescriptor

class QuickAIChatService(
  val windowManager: ComposeWindowManager,
  private val settingsManager: SettingsManager,
  val i18n: I18n,
) {

  /**
   * Quick chat is available only while the internal station-mode setting is on; otherwise
   * showSpotlightPopup returns without doing anything.
   */
  fun isQuickChatEnabled(): Boolean {
    return settingsManager.settings.value.internal.isStationMode
  }

  fun showSpotlightPopup() {
    if (!isQuickChatEnabled()) return
    // Toggle: if a popup is already tracked, this call only closes it and clears the field, so
    // repeated calls alternate between opening and closing.
    if (quickChatPopup != null) {
      quickChatPopup?.close()
      quickChatPopup = null
      return
    }

    // The popup and the dialog are not meant to be shown together, so an open dialog is closed
    // before the new popup is created.
    if (chatDialog != null) {
      chatDialog?.close()
      chatDialog = null
    }

    windowManager.showDialog(
      size = AI_CHAT_SIZES.SPOTLIGHT_SIZE,
      growPolicy = Up,
      position = WindowPosition(BiasAlignment(horizontalBias = 0f, verticalBias = 0.6f)),
      title = "Quick Chat",
      hasBorder = true,
      isResizable = false,
      canBeMaximized = true,
      staysFocused = true,
    ) { quickAccessWindow ->
      val statisticsManager = LocalStatisticsManager.current
      val density = LocalDensity.current

      // Clears the current session when the popup composes, so a new quick chat never continues
      // the session that was selected before.
      DatabaseEffect(Unit) {
        ChatCommonStateEntity.setCurrentSession(this, null)
      }

      // The transient state supplies the llm that createNewChatBody uses when the message is
      // submitted.
      val state = ChatTransientStateEntity.newChat()
      withChatKernel {
        val scope = rememberCoroutineScope()
        // Empty messages are ignored; any other message is counted in statistics and turned into a
        // new chat session inside the database change.
        AISpotlightView(
          onSubmit = changeDatabase { message: String ->
            if (message.isEmpty()) return@changeDatabase

            statisticsManager.logger.log(Fus.Counters.WindowManagement.quickAccessStartChat)
            val created = createNewChatBody(this, state.llm, message)
            scope.launch {
              // The quick popup is replaced by the full chat dialog
              quickAccessWindow.close()
              // The dialog receives the session just created and is positioned from where the
              // popup was.
              windowManager.showDialog(
                size = AI_CHAT_SIZES.DIALOG_SIZE,
                minSize = AI_CHAT_SIZES.DIALOG_MIN_SIZE,
                position = calcDialogPosition(quickAccessWindow.position),
                title = i18n.tr("Chats"),
                canBeMaximized = false,
              ) { dialogWindow ->
                ChatDialogContent(created)
                // Registering the dialog here and clearing it in onDispose keeps chatDialog
                // accurate however the window closes, which the checks in showSpotlightPopup
                // depend on.
                DisposableEffect(dialogWindow) {
                  chatDialog = dialogWindow
                  onDispose {
                    chatDialog = null
                  }
                }

                LaunchedEffect(Unit) {
                  statisticsManager.logger.log(Fus.Counters.WindowManagement.windowShownEvent, FusEnums.ReportedWindow.AI_CHAT)
                }
              }
            }
          },
        )
      }

      // Same bookkeeping for the popup; the toggle in showSpotlightPopup relies on quickChatPopup
      // becoming null once the popup is disposed.
      DisposableEffect(quickAccessWindow) {
        quickChatPopup = quickAccessWindow
        onDispose {
          quickChatPopup = null
        }
      }

      LaunchedEffect(Unit) {
        statisticsManager.logger.log(Fus.Counters.WindowManagement.windowShownEvent, FusEnums.ReportedWindow.QUICK_ACCESS)
      }
    }
  }

  var chatDialog: WindowDescriptor? = null
  var quickChatPopup: WindowDescriptor? = null

  /**
   * Keeps x and moves y up by the height difference so both windows share a bottom edge; for
   * example, a popup at y=600 with height 100 and a dialog with height 500 gives y=200, and both
   * bottoms sit at 700.
   */
  fun calcDialogPosition(spotlightPosition: WindowPosition): WindowPosition {
    return spotlightPosition.run { WindowPosition(x, y + AI_CHAT_SIZES.SPOTLIGHT_SIZE.height - AI_CHAT_SIZES.DIALOG_SIZE.height) }
  }

  @Composable
  private fun OpenChatInFullWindow(record: ChatSessionEntity, modifier: Modifier = Modifier) {
    // Opening closes this window and makes record the current session, so the main window's chat
    // screen shows the same conversation.
    OpenInMainWindowAction(
      modifier = modifier,
      text = LocalI18n.current.tr("Open Chats in main window"),
      targetScreen = Screen.RhizomeBacked("ai-chat"),
      closeWindow = true,
      additionalFusData = FusEnums.ReportedWindow.AI_CHAT,
      onOpen = changeDatabase { ChatCommonStateEntity.setCurrentSession(this, record) },
    )
  }

  @Composable
  fun ChatDialogContent(chatState: ChatSessionEntity) {
    BackgroundColorsEffect(chatBackgroundColors)
    CloseOnEscAction()
    Column {
      val customHeader = LocalCustomHeaderInfo.current
      // When a custom header is present, the button goes into the header strip, inset by the
      // header's side insets and sized to its height; otherwise it sits in a right-aligned row
      // above the chat.
      if (customHeader != null) {
        Box(
          modifier = Modifier.padding(
            start = customHeader.leftInset.dp,
            top = 0.dp,
            end = customHeader.rightInset.dp,
            bottom = 0.dp,
          ),
          contentAlignment = Alignment.TopEnd,
        ) {
          ViewTopSpacer()
          OpenChatInFullWindow(chatState, Modifier.height(customHeader.height.dp))
        }
      } else {
        Row(Modifier.align(Alignment.End).fillMaxWidth(), ) {
          // The weighted spacer takes up all free width, pushing the button to the row's right
          // end.
          Spacer(Modifier.weight(1f))
          OpenChatInFullWindow(chatState)
        }
      }
    }

    // The chat view comes after the header Column, below the open-in-main-window button.
    Chat()
  }
}
