package com.jetbrains.toolbox.ai.chat.state

import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer

/**
 * A stored chat [session]; its model is the session's.
 */
data class ExistingChatState(val session: ChatSessionEntity) : ChatState {
  override val llm: LLMPointer
    get() = session.llm
}
