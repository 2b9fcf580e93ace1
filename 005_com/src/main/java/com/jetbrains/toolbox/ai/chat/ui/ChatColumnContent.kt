/*
 * Lays out a chat column as a header followed by an area where a history sidebar can sit to the
 * left of the chat content. During composition, the available width decides whether a sidebar
 * capped at 20% of that width still reaches the minimum sidebar width. The result is written into
 * a caller-owned MutableState and passed to the header. A SubcomposeLayout measures the sidebar
 * first, then gives the chat the width that remains.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.ui.components.ChatHeader
import com.jetbrains.toolbox.ai.chat.ui.components.history.ChatHistorySidebar
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.geometry.unit

/**
 * Implements the ColumnScope content lambda type as a class, so the sidebar visibility flag and
 * the shared space flag travel with it.
 */
private class ChatColumnContent(
  private val historySidebarVisible: Boolean,
  private var enoughSpaceForHistorySidebarState: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
  @Composable
  override fun invoke(columnScope: ColumnScope) {
    // Delegating to the caller's MutableState makes the assignment below write back into that
    // state.
    var enoughSpaceForHistorySidebar by enoughSpaceForHistorySidebarState

    ChatHeader(
      enoughSpaceForHistorySidebar = enoughSpaceForHistorySidebar,
      historySidebarVisible = historySidebarVisible,
    )

    val historySidebarWidthFraction = 0.20f

    BoxWithConstraints(
      modifier = Modifier.fillMaxSize(),
    ) {
      // For example, a maxWidth of 1000 dp caps the sidebar at 200 dp.
      val maxHistorySidebarWidth = maxWidth * historySidebarWidthFraction

      // Recomputed on every recomposition of this box; the flag only reaches ChatHeader and does
      // not gate the sidebar below.
      enoughSpaceForHistorySidebar = maxHistorySidebarWidth >= minHistorySidebarWidth

      // Keyed on the box scope, the width cap and visibility, so the cached policy is rebuilt when
      // any value it captures changes.
      val measurePolicy: SubcomposeMeasureScope.(Constraints) -> MeasureResult =
        remember(this, maxHistorySidebarWidth, historySidebarVisible) {
          { constraints: Constraints ->
            val historySidebarToChatGapPx = historySidebarToChatGap.roundToPx()

            // The sidebar is subcomposed and measured even when hidden; its constraints cap only
            // the width, leaving min width 0 and height unbounded.
            val historyPlaceables = subcompose(slotId = "history") {
              val modifier = Modifier
                .height(maxHeight)
                .padding(
                  top = 1.5.unit,
                )
                .width(IntrinsicSize.Max)

              val onRenameSession = changeDatabase { session: ChatSessionEntity, newTitle: String ->
                session.setTitle(newTitle)
              }

              val onSelectSession = changeDatabase { session: ChatSessionEntity ->
                ChatCommonStateEntity.setCurrentSession(session)
              }

              ChatHistorySidebar(
                modifier = modifier,
                onRenameSession = onRenameSession,
                onSelectSession = onSelectSession,
              )
            }.map { measurable ->
              measurable.measure(
                Constraints(
                  maxWidth = maxHistorySidebarWidth.roundToPx(),
                )
              )
            }

            // Example: with a 1000 px max width, a 180 px sidebar and a 16 px gap, the chat gets
            // 804 px.
            val chatPlaceables = subcompose(slotId = "chat") { ChatComposableSingletons.chatContent() }.map { measurable ->
              measurable.measure(
                if (historySidebarVisible) {
                  // the chat takes the width left after the widest history placeable and the gap
                  constraints.copy(
                    minWidth = constraints.minWidth,
                    maxWidth = constraints.maxWidth - (historyPlaceables.maxOfOrNull { it.width } ?: 0) - historySidebarToChatGapPx,
                  )
                }
                else {
                  constraints
                }
              )
            }

            // The layout is as tall as the tallest sidebar or chat placeable, and 0 when both are
            // empty.
            val placeablesHeight = historyPlaceables.maxOfOrNull { it.height } ?: 0
            val chatHeight = chatPlaceables.maxOfOrNull { it.height } ?: 0
            val layoutHeight = maxOf(placeablesHeight, chatHeight)

            layout(width = constraints.maxWidth, height = layoutHeight) {
              var x = 0

              if (historySidebarVisible) {
                // Each sidebar placeable advances x by its width plus the gap, so the chat starts
                // after the last one.
                historyPlaceables.forEach { placeable ->
                  placeable.place(x, 0)
                  x += placeable.width
                  x += historySidebarToChatGapPx
                }
              }

              // Chat placeables share one x and sit at the top, so several would overlap.
              chatPlaceables.forEach { placeable ->
                placeable.place(x, 0)
              }
            }
          }
        }

      SubcomposeLayout(
        modifier = Modifier,
        measurePolicy = measurePolicy
      )
    }
  }
}
