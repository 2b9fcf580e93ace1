/*
 * Shows an assistant message as Markdown inside a top-aligned row. The widget's text is parsed
 * into a skeleton, and the widget's generation speed and an animation setting are passed to
 * MarkdownText with it. A widget counts as in progress only when it is an
 * AssistantInProgressWidget, and that one check decides both the parse mode and the animation.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.bubble

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ai.chat.ChatDefaults
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget
import com.jetbrains.toolbox.markdown.MarkdownText
import com.jetbrains.toolbox.markdown.configuration.MarkdownConfiguration
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeleton

@Composable
internal fun AssistantMessageBubble(
  widget: MessageRosterWidget.AssistantWidget,
  modifier: Modifier = Modifier
) {
  val speed = widget.generationSpeed
  val skeleton = widget.createSkeleton()
  val animation = widget.createAnimation()
  Row(modifier = modifier, verticalAlignment = Alignment.Top) {
    MarkdownText(skeleton, speed, MarkdownConfiguration(animation))
  }
}

/**
 * isComplete is false only for an in-progress widget, so a reply that is still streaming is parsed
 * as unfinished Markdown.
 */
private fun MessageRosterWidget.AssistantWidget.createSkeleton() = MarkdownSkeleton.parse(text, isComplete = this !is MessageRosterWidget.AssistantInProgressWidget)

/**
 * This uses the same subtype test as createSkeleton, so an unfinished reply always animates on
 * ChatDefaults.ANIMATION_TICK; change both together.
 */
private fun MessageRosterWidget.AssistantWidget.createAnimation() = when (this) {
  is MessageRosterWidget.AssistantInProgressWidget -> MarkdownConfiguration.Animation.default(ChatDefaults.ANIMATION_TICK)
  else -> MarkdownConfiguration.Animation.none()
}
