/*
 * Renders one roster widget by dispatching on its subtype to the matching Compose bubble for that
 * kind of message.
 */
package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ai.chat.ui.components.message.bubble.AssistantMessageBubble
import com.jetbrains.toolbox.ai.chat.ui.components.message.bubble.FunctionCallBubble
import com.jetbrains.toolbox.ai.chat.ui.components.message.bubble.UserMessageBubble

/**
 * Render widget
 */
@Composable
fun Widget(widget: MessageRosterWidget, modifier: Modifier = Modifier) {
    // Interactive request widgets hand over only their prebuilt content, so the caller's modifier
    // is not applied to them, unlike user, assistant and function call bubbles.
    when (widget) {
        is MessageRosterWidget.UserWidget -> UserMessageBubble(widget, modifier)
        is MessageRosterWidget.AssistantWidget -> AssistantMessageBubble(widget, modifier)
        is MessageRosterWidget.FunctionCallWidget -> FunctionCallBubble(widget, modifier)
        is MessageRosterWidget.InteractiveRequestWidget -> EmbeddedUiBubble(widget.content)
        is MessageRosterWidget.SystemWidget -> throw NotImplementedError()
    }
}
