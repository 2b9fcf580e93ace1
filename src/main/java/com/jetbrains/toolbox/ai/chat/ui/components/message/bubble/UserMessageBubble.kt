/*
 * Shows a message the user sent. It draws the widget's text unchanged, in a single row laid out by
 * the caller's modifier.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.bubble

import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget

/**
 * The user's message as they typed it.
 */
@Composable
internal fun UserMessageBubble(
  widget: MessageRosterWidget.UserWidget,
  modifier: Modifier = Modifier,
) {
  Row(modifier = modifier) {
    Text(widget.text)
  }
}
