/*
 * Shows the empty-chat screen, with up to three suggestion cards above an input panel. Sending
 * text from the panel or clicking a card creates a chat session for a model, stores the text as
 * its first user message and makes that session current. Both paths go through createNewChat,
 * which wraps createNewChatBody in changeDatabase to supply the ChangeScope its writes need.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.message.MessageSuggestion
import com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel.ChatInputPanel
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun NewChat(modifier: Modifier = Modifier) {
    val state = ChatTransientStateEntity.newChat()
    // At most one random suggestion per model, three in total.
    val suggestions = remember { MessageSuggestion.all().shuffled().distinctBy { it.model }.take(3) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) gives this box the column height left over after the input panel, so the
        // suggestions sit centered in that space.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center
        ) {
            VerticalZebra(22.dp) {
                for (suggestion in suggestions) {
                    // createNewChat is composable, so it must be called here during composition
                    // rather than inside onClick; the function it returns runs on click.
                    val creator = createNewChat(suggestion.model)
                    // Fully qualified because this composable shares the name MessageSuggestion
                    // with the imported suggestion data type.
                    com.jetbrains.toolbox.ai.chat.ui.components.message.suggestion.MessageSuggestion(suggestion, onClick = { creator(suggestion.message) })
                }
            }
        }
        ChatInputPanel(
            onCancel = {},
            onSend = createNewChat(state.llm),
        )
    }
}

@Composable
private fun createNewChat(model: LLMPointer): (String) -> Unit = changeDatabase { message ->
    createNewChatBody(model, message)
}

context(_: ChangeScope)
fun createNewChatBody(model: LLMPointer, message: String): ChatSessionEntity {
    // Storage is created from the session and receives the message before the session is made
    // current.
    val created = ChatSessionEntity.new(model)
    val storage = ChatStorageEntity.new(created)
    storage.appendUserMessage(message)
    created.setCurrent()
    return created
}
