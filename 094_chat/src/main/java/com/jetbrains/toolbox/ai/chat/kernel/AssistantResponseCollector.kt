/*
 * Writes each streamed model response into the chat storage entity as it arrives, one change block
 * per item; message text accumulates in the shared strip reference, while function calls are
 * stored as received.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.model.LlmResponse
import fleet.kernel.change
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

internal class AssistantResponseCollector(
  private val strip: Ref.ObjectRef<ChatResponseStrip>,
  private val storage: ChatStorageEntity,
) : FlowCollector<LlmResponse> {
  override suspend fun emit(value: LlmResponse) {
    Logger.trace { "assistant response: $value" }
    change {
      when (value) {
        is LlmResponse.Message ->
          storage.updateAssistantInProgressResponse(this,
                                                    strip.element.append(value.text).let { strip.element = it; it.content },
                                                    strip.element.speed)

        is LlmResponse.FunctionCall ->
          storage.updateAssistantInProgressFunctionCall(this, value.text, value.name, value.id)

      }
    }
  }
}
