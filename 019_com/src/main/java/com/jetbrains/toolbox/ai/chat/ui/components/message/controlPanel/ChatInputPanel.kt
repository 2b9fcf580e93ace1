/*
 * Lays out the chat input control panel as a rounded, padded island whose width is capped at
 * maxWidth. Inside it, a vertical stack with ControlPanelVerticalGap spacing hosts
 * ChatInputPanelContent. That content receives the processing flag, the input modifier, the
 * send-button tooltip placement and all three callbacks exactly as given.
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

import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

internal val ControlPanelHorizontalGap = 1.25.unit

internal val ControlPanelVerticalGap = 2.unit

/**
 * The padding is asymmetric: 2 units at the start, 1 unit at the end, and 1.25 units at the top
 * and bottom.
 */
private val ControlPanelPadding = PaddingValues(
    start = 2.unit,
    top = 1.25.unit,
    end = 1.unit,
    bottom = 1.25.unit,
)

private val ControlPanelShape = RoundedCornerShape(1.unit)

/**
 * The tooltip is anchored at the control's top center and aligned TopEnd, then shifted half a unit
 * upward by the negative y offset.
 */
internal val LeftAlignedControlTooltipPlacement = TooltipPlacement.ComponentRect(
    anchor = Alignment.TopCenter,
    alignment = Alignment.TopEnd,
    offset = DpOffset(0.unit, (-0.5).unit),
)

private val RightAlignedControlTooltipPlacement = TooltipPlacement.ComponentRect(
    anchor = Alignment.TopCenter,
    alignment = Alignment.TopStart,
    offset = DpOffset((-0.5).unit, 0.unit),
)

/**
 * The fully qualified default is needed because the parameter shares the name of the input
 * package's sendButtonTooltipPlacement and would otherwise shadow it; onStopGeneration may stay
 * null.
 */
@Composable
internal fun ChatInputPanel(
    modifier: Modifier = Modifier,
    inputModifier: Modifier = Modifier,
    isProcessing: Boolean = false,
    sendButtonTooltipPlacement: TooltipPlacement? =
        com.jetbrains.toolbox.ai.chat.ui.components.message.input.sendButtonTooltipPlacement,
    maxWidth: Dp = MaxChatWidth,
    onAttachContent: () -> Unit,
    onSendMessage: (String) -> Unit,
    onStopGeneration: (() -> Unit)? = null,
) {
    // widthIn comes before the caller's modifier, so size constraints from that modifier are
    // coerced within maxWidth.
    Island(
        modifier = Modifier
            .widthIn(max = maxWidth)
            .then(modifier),
        contentPadding = ControlPanelPadding,
        shape = ControlPanelShape,
    ) {
        // The stack places ControlPanelVerticalGap between its children.
        VerticalZebra(ControlPanelVerticalGap) {
            ChatInputPanelContent(
                isProcessing = isProcessing,
                inputModifier = inputModifier,
                sendButtonTooltipPlacement = sendButtonTooltipPlacement,
                onSendMessage = onSendMessage,
                onStopGeneration = onStopGeneration,
                onAttachContent = onAttachContent,
            )
        }
    }
}
