/*
 * Renders an existing chat session as a message list above an input panel, showing a loader until
 * the session's storage entity is found. The session is started from a launched effect inside the
 * Rhizome context taken from composition. The input panel's send and stop actions both go to that
 * storage entity through handlers that take a ChangeScope.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.ai.chat.entities.ChatState
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.state.ExistingChatState
import com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel.ChatInputPanel
import com.jetbrains.toolbox.ai.chat.ui.components.message.roster.MessageRoster
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext

import kotlinx.coroutines.withContext

import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
internal fun ExistingChat(
    chat: ExistingChatState,
    modifier: Modifier = Modifier,
) {
    val context = LocalRhizomeContext.current
    // Keyed on the session id, so passing a different session cancels the running effect and calls
    // start again, while ordinary recompositions do not.
    LaunchedEffect(chat.session.id) {
        withContext(context) {
            chat.start()
        }
    }

    VerticalZebra(
        verticalGap = 1.unit,
        modifier = Modifier.fillMaxSize().then(modifier),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Show a loader until the storage for this session exists
        val chatStorage = ChatStorageEntity.findFor(chat.session) ?: run {
            Loader(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            )
            // Returning from the zebra's content lambda skips the roster and input panel, so
            // neither runs without a storage entity.
            return@VerticalZebra
        }

        MessageRoster(
            chat = chat,
            chatStorage = chatStorage,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 0.25.unit)
        )

        // Any state other than Idle counts as running, and this one flag drives both the animated
        // border and the panel's generating mode.
        val isChatRunning = chat.session.state != ChatState.Idle
        val borderModifier = when {
            isChatRunning -> Modifier.animatedBorder(
                shape = islandCornerRadius,
            )

            else -> Modifier
        }

        // Remembered per storage entity, so the same lambda is reused across recompositions and is
        // rebuilt only when findFor yields a different entity.
        val onSendMessage: (ChangeScope, String) -> Unit = remember(chatStorage) {
            { scopeChange, message -> chatStorage.appendUserMessage(scopeChange, message) }
        }
        val onKillProcess: (ChangeScope) -> Unit = remember(chatStorage) {
            { scopeChange -> chatStorage.stop(scopeChange) }
        }
        ChatInputPanel(
            isGenerating = isChatRunning,
            modifier = borderModifier,
            onAddAttachment = {},
            onSendMessage = changeDatabase(onSendMessage),
            onKillProcess = changeDatabase(onKillProcess),
        )
    }
}
