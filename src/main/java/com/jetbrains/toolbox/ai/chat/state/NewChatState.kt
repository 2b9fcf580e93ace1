/*
 * Serializable ChatState for a chat not yet started, carrying only the selected LLM through its
 * overridden llm property.
 */
package com.jetbrains.toolbox.ai.chat.state

import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import kotlinx.serialization.Serializable

/**
 * @property llm Currently selected LLM
 */
@Serializable
public data class NewChatState
  (override val llm: LLMPointer,
   ) : ChatState {
  public companion object {
    /**
     * A new chat starts with LLMPointer.GPT_4O selected.
     */
    public val DEFAULT: NewChatState = NewChatState(LLMPointer.GPT_4O)
  }
}
