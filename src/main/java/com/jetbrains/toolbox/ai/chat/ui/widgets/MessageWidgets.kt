/*
 * Chooses how one message roster entry is drawn by checking its concrete subtype. User, assistant
 * and function-call widgets each go to their matching bubble composable, along with the caller's
 * modifier. Interactive request widgets carry their own composable content, which is drawn through
 * EmbeddedUiBubble.
 */
package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ai.chat.ui.components.message.bubble.AssistantMessageBubble
import com.jetbrains.toolbox.ai.chat.ui.components.message.bubble.FunctionCallBubble
import com.jetbrains.toolbox.ai.chat.ui.components.message.bubble.UserMessageBubble
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget.AssistantWidget
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget.FunctionCallWidget
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget.InteractiveRequestWidget
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget.SystemWidget
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget.UserWidget

@Suppress("ControlFlowWithEmptyBody")
@Composable
fun Widget(
    widget: MessageRosterWidget,
    modifier: Modifier = Modifier,
) {
    // The interactive-request branch does not pass the modifier on, so sizing and placement for
    // that entry come only from the widget's own content lambda.
    when(widget) {
        is UserWidget -> UserMessageBubble(widget, modifier = modifier)
        is AssistantWidget -> AssistantMessageBubble(widget, modifier = modifier)
        is FunctionCallWidget -> FunctionCallBubble(widget, modifier= modifier)
        is InteractiveRequestWidget -> EmbeddedUiBubble(content = widget.content)
        is SystemWidget ->
            TODO()
    }
}
