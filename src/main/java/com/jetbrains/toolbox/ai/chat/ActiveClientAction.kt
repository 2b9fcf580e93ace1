/*
 * Wraps a suspending gateway action so it runs only with a loaded client, receiving that client's
 * unwrapped result.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.common.LoadingState

internal class ActiveClientAction(
  private val block: suspend (AiClientGateway) -> Unit
) {
  suspend operator fun invoke(client: LoadingState.Loaded<AiClientGateway>) {
    block(client.result)
  }
}
