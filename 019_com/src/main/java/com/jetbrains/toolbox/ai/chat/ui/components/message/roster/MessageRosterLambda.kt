/*
 * Renders the chat history as a vertically scrollable column inside a rounded box whose height and
 * width are capped. Each roster widget is drawn with a fixed bottom padding. The final widget
 * reports its laid-out height into shared state. After the widgets, an optional dynamic spacer and
 * then a fixed bottom spacer are added. The two height states are written from layout callbacks
 * here, while `viewportDynamicSpacer` is only read.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget
import com.jetbrains.toolbox.ai.chat.ui.widgets.toRosterWidgets
import com.jetbrains.toolbox.ai.chat.ui.widgets.Widget

import org.jetbrains.crystal.LocalSmoothScrollingDirection
import org.jetbrains.crystal.SmoothScrollingDirection
import org.jetbrains.crystal.geometry.unit

/**
 * Holds everything the composition needs so that `invoke` can be called like a composable lambda;
 * the three `MutableState` fields are shared with the caller.
 */
private class MessageRosterLambda(
    private val boxScope: BoxWithConstraintsScope,
    private val maxWidth: Dp,
    private val verticalScrollState: ScrollState,
    private val scrollableModifier: Modifier,
    private val storage: ChatStorageEntity,
    private val density: Density,
    private val lastUserWidgetHeight: MutableState<Dp>,
    private val lastWidgetHeight: MutableState<Dp?>,
    private val viewportDynamicSpacer: MutableState<Dp>,
) {
    @Composable
    operator fun invoke() {
        val direction = LocalSmoothScrollingDirection.current
        // Padding is applied before `clip`, so the rounded clip sits inside the horizontal
        // padding; the height is capped at the enclosing constraints' `maxHeight`.
        val openChatModifier = Modifier
            .padding(horizontal = 1.unit)
            .clip(RoundedCornerShape(1.unit))
            .heightIn(max = boxScope.maxHeight)
            .widthIn(max = maxWidth)
        Box(
            modifier = openChatModifier,
        ) {
            // Vertical scrolling is switched off while the smooth-scrolling direction is
            // `Horizontal`; `scrollableModifier` is chained after the scroll modifier.
            Column(
                modifier = Modifier.verticalScroll(
                    state = verticalScrollState,
                    enabled = direction != SmoothScrollingDirection.Horizontal
                ).then(scrollableModifier),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only the entry flagged `isLast` gets the measuring callback; every other entry
                // uses a plain `Modifier`.
                storage.toRosterWidgets().forEach { (widget, isLast) ->
                    Box(
                        modifier = (if (isLast) {
                            // Record the measured height of the last widget
                            val onGloballyPositioned = remember(density, widget) {
                                { coordinates: LayoutCoordinates ->
                                    val widgetHeight = with(density) { coordinates.size.height.toDp() }
                                    // The callback sits before the padding in the chain, so the
                                    // reported height includes `WidgetBottomPadding`. A user
                                    // widget stores its height and clears `lastWidgetHeight` to
                                    // null. Any other widget updates only `lastWidgetHeight`, and
                                    // `lastUserWidgetHeight` keeps its earlier value.
                                    if (widget is MessageRosterWidget.UserWidget) {
                                        lastUserWidgetHeight.value = widgetHeight
                                        lastWidgetHeight.value = null
                                    } else {
                                        lastWidgetHeight.value = widgetHeight
                                    }
                                }
                            }
                            Modifier.onGloballyPositioned(onGloballyPositioned)
                        } else {
                            Modifier
                        }).padding(
                            bottom = WidgetBottomPadding
                        )
                    ) {
                        Widget(widget)
                    }
                }

                // Negative values are clamped, so -12.dp becomes 0.dp and no spacer is emitted.
                val finalViewportDynamicSpacer = (viewportDynamicSpacer.value).coerceAtLeast(
                    0.dp
                )
                if (finalViewportDynamicSpacer > 0.dp) {
                    Spacer(modifier = Modifier.height(finalViewportDynamicSpacer))
                }

                // This spacer is always appended, even when the dynamic spacer is absent.
                Spacer(modifier = Modifier.height(ViewportMandatoryBottomSpacer))
            }
        }
    }
}
