package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.state.ChatState
import com.jetbrains.toolbox.ai.chat.state.ExistingChatState
import org.jetbrains.crystal.geometry.unit

/** The widest the chat's message column and input panel grow. */
val MaxChatWidth: Dp = 100.unit

/** The chat the screen shows: the current session, else the new chat with its chosen model. */
@Composable
fun collectCurrentChat(): ChatState =
    ChatCommonStateEntity.singleOrNull()?.currentSession?.let(::ExistingChatState) ?: ChatTransientStateEntity.newChat()
