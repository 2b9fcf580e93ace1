package com.jetbrains.toolbox.ai.chat.ui.components.message.bubble

import androidx.compose.foundation.layout.Column
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget

/**
 * The function calls of one assistant turn: each function's name (with its group) and its latest
 * response; a running call that reports progress shows it as a bar.
 */
@Composable
internal fun FunctionCallBubble(
  widget: MessageRosterWidget.FunctionCallWidget,
  modifier: Modifier = Modifier,
) {
  Column(modifier = modifier) {
    widget.callsInfo.values.forEach { call ->
      Text(call.functionGroup?.let { "$it: ${call.functionName}" } ?: call.functionName)
      val response = call.lastResponse
      if (!call.completed && response is FunctionResponseEvent.ProgressBarEvent) {
        LinearProgressIndicator(progress = response.progress)
      } else if (response.responseText.isNotEmpty()) {
        Text(response.responseText)
      }
    }
  }
}
