/*
 * Shows one existing chat session as a column with a message roster above an input panel. When the
 * shown session changes, existingChatAction runs under the rhizome context taken from composition.
 * Until a storage entity exists for the session, only a loader is shown. Sending and stopping are
 * passed through changeDatabase to act on that storage.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ai.chat.entities.ChatState
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.state.ExistingChatState
import com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel.ChatInputPanel
import com.jetbrains.toolbox.ai.chat.ui.components.message.roster.MessageRoster
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.animations.animatedBorder
import kotlinx.coroutines.withContext
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun ExistingChat(
  chat: ExistingChatState,
  modifier: Modifier = Modifier,
) {
  val context = LocalRhizomeContext.current

  // Keyed on the session id, so the action is cancelled and started again only when another
  // session is shown, not on each recomposition.
  LaunchedEffect(chat.session.id) {
    withContext(context) { existingChatAction(chat) }
  }

  VerticalZebra(
    1.unit,
    Modifier.fillMaxSize().then(modifier),
    Alignment.CenterHorizontally,
  ) {
    // The early return leaves the whole column body, so the roster and input panel are skipped
    // until storage exists.
    val chatStorage = run {
      val stored = ChatStorageEntity.findFor(chat.session)
      // No storage for this session yet: show a loader instead of the chat
      if (stored == null) {
        Loader(
          Modifier.fillMaxSize(),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Center,
        )
        return@VerticalZebra
      }
      stored
    }

    MessageRoster(
      chat = chat,
      chatStorage = chatStorage,
      modifier = Modifier.weight(1f),
      contentPadding = PaddingValues(vertical = 0.25.unit),
    )

    // Every state other than Idle counts as processing.
    val isProcessing = chat.session.state != ChatState.Idle

    ChatInputPanel(
      modifier = Modifier.let { if (isProcessing) it.animatedBorder(islandCornerRadius) else it },
      isProcessing = isProcessing,
      onModelSelect = {},
      onSend = changeDatabase { message ->
        chatStorage.appendUserMessage(message)
      },
      onStop = changeDatabase { chatStorage.stop() },
    )
  }
}
