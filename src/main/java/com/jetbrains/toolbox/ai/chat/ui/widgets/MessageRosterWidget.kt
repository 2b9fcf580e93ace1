package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.common.ai.TextGenerationSpeed

/**
 * One entry of the chat's message roster, as toRosterWidgets folds the stored messages into it.
 */
sealed interface MessageRosterWidget {
  data class UserWidget(val text: String) : MessageRosterWidget

  data class SystemWidget(val text: String) : MessageRosterWidget

  /** An assistant reply; its text is drawn at [generationSpeed]. */
  sealed interface AssistantWidget : MessageRosterWidget {
    val text: String
    val generationSpeed: TextGenerationSpeed
  }

  data class AssistantInProgressWidget(
    override val text: String,
    override val generationSpeed: TextGenerationSpeed,
  ) : AssistantWidget

  /** A finished reply is no longer being generated. */
  data class AssistantCompletedWidget(override val text: String) : AssistantWidget {
    override val generationSpeed: TextGenerationSpeed get() = TextGenerationSpeed.ZERO
  }

  /** The function calls of one assistant turn, by function call id. */
  data class FunctionCallWidget(val callsInfo: Map<String, FunctionCallInfo>) : MessageRosterWidget

  /** A function's request for the user's input, drawn by [content]. */
  class InteractiveRequestWidget(val content: @Composable () -> Unit) : MessageRosterWidget
}

/** One function call of a [MessageRosterWidget.FunctionCallWidget] and its latest response. */
data class FunctionCallInfo(
  val functionName: String,
  val functionGroup: String?,
  val completed: Boolean,
  val lastResponse: FunctionResponseEvent,
)
