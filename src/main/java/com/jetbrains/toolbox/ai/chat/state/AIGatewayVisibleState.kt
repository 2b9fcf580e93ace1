/*
 * Serializable sealed hierarchy for how the AI gateway appears to a caller: a list of LLM profiles
 * when available, a loading marker, or an unavailable message.
 */
package com.jetbrains.toolbox.ai.chat.state

import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import kotlinx.serialization.Serializable

@Serializable
public sealed class AIGatewayVisibleState {

  @Serializable
  public data class Available(val profiles: List<LLMPointer>) : AIGatewayVisibleState()

  @Serializable
  public data object Loading : AIGatewayVisibleState()

  @Serializable
  public data class Unavailable(val message: String) : AIGatewayVisibleState()
}
