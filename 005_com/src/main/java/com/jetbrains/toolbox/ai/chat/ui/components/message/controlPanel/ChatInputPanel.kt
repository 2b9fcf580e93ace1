/*
 * Builds a chat input card: a width-capped, rounded island that holds the message input above a
 * row with an attach button and a model selector. The send and stop callbacks pass straight to
 * MessageInput, attach clicks go to the attach button, and isProcessing is forwarded only to the
 * input. The spacing, padding, shape and tooltip placements declared below configure this layout,
 * and the gaps and left-aligned placement are public.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset

import com.jetbrains.toolbox.ai.chat.ui.MaxChatWidth
import com.jetbrains.toolbox.ai.chat.ui.components.llm.ChatLLMSelector
import com.jetbrains.toolbox.ai.chat.ui.components.message.input.MessageInput
import com.jetbrains.toolbox.ai.chat.ui.components.message.input.SendButtonTooltipPlacement

import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun ChatInputPanel(
  modifier: Modifier = Modifier,
  inputModifier: Modifier = Modifier,
  isProcessing: Boolean = false,
  sendButtonTooltipPlacement: TooltipPlacement = SendButtonTooltipPlacement,
  maxWidth: Dp = MaxChatWidth,
  onAttachContent: () -> Unit,
  onSendMessage: (String) -> Unit,
  onStopGeneration: (() -> Unit)? = null
) {
  // widthIn comes before the caller's modifier in the chain, so the maxWidth cap is applied first
  // and anything in modifier is added after it.
  Island(
    modifier = Modifier
      .widthIn(max = maxWidth)
      .then(modifier),
    contentPadding = ControlPanelPadding,
    shape = ControlPanelShape
  ) {
    VerticalZebra(spacing = ControlPanelVerticalGap) {
      MessageInput(
        modifier = inputModifier,
        isProcessing = isProcessing,
        sendButtonTooltipPlacement = sendButtonTooltipPlacement,
        onSendMessage = onSendMessage,
        onStopGeneration = onStopGeneration
      )

      HorizontalZebra(
        spacing = ControlPanelHorizontalGap,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The attach button and the model selector share the left-aligned tooltip placement, and
        // the button receives enabled = false whatever the parameters are.
        AttachContentButton(
          enabled = false,
          tooltipPlacement = LeftAlignedControlTooltipPlacement,
          onClick = onAttachContent
        )

        ChatLLMSelector(
          tooltipPlacement = LeftAlignedControlTooltipPlacement
        )
      }
    }
  }
}

val ControlPanelHorizontalGap = 1.25.unit
val ControlPanelVerticalGap = 2.unit

/**
 * The padding is asymmetric: 2 units at the start, 1 at the end, and 1.25 at the top and bottom.
 */
private val ControlPanelPadding = PaddingValues(
  start = 2.unit,
  top = 1.25.unit,
  end = 1.unit,
  bottom = 1.25.unit
)

private val ControlPanelShape = RoundedCornerShape(1.unit)

/**
 * The tooltip is anchored at the control's top centre with TopEnd alignment, and shifted up by
 * half a unit.
 */
val LeftAlignedControlTooltipPlacement =
  TooltipPlacement.ComponentRect(
    anchor = Alignment.TopCenter,
    alignment = Alignment.TopEnd,
    offset = DpOffset(0.unit, (-0.5).unit),
  )

/**
 * This mirrors the left-aligned placement, using TopStart alignment and a half-unit shift on x
 * instead of y.
 */
private val RightAlignedControlTooltipPlacement =
  TooltipPlacement.ComponentRect(
    anchor = Alignment.TopCenter,
    alignment = Alignment.TopStart,
    offset = DpOffset((-0.5).unit, 0.unit)
  )
