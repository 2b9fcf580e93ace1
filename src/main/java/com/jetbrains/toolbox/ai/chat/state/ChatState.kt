package com.jetbrains.toolbox.ai.chat.state

import com.jetbrains.toolbox.ai.chat.llm.LLMPointer

/**
 * The chat shown in the chat screen: a new one not yet sent ([NewChatState]) or a stored session
 * ([ExistingChatState]); either way with the model it talks to.
 */
sealed interface ChatState {
  val llm: LLMPointer
}
