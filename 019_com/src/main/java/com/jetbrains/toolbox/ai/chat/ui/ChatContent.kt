/*
 * Renders the chat screen, first showing an unavailable notice when the gateway state carries a
 * message, then placing a history sidebar and the chat panel side by side. The sidebar is measured
 * against one fifth of the available width. It is shown only when that fifth reaches
 * minHistorySidebarWidth and the shared common state marks it expanded. A SubcomposeLayout
 * measures the sidebar first so the chat panel gets the width left after the sidebar and the gap.
 * The space flag is read before BoxWithConstraints writes it, so a width change appears in a later
 * composition.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.DefaultIslandPadding as defaultIslandPadding
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
internal fun ChatContent() {
    // A missing transient entity counts as Loading, so no notice is shown.
    val currentState = ChatTransientStateEntity.singleOrNull()?.gatewayState ?: AIGatewayVisibleState.Loading
    (currentState as? AIGatewayVisibleState.Unavailable)?.message?.let {
        ChatUnavailable(it)
    }
    
    Box(Modifier.fillMaxSize()) {
        var enoughSpaceForHistorySidebar by remember { mutableStateOf(false) }

        val historySidebarVisible = enoughSpaceForHistorySidebar &&
                (ChatCommonStateEntity.singleOrNull()?.historySidebarExpanded == true)

        VerticalZebra(
            spacing = 1.unit,
            modifier = Modifier
                .focusClearer()
                .padding(defaultIslandPadding)
        ) {
            BoxWithConstraints {
                val maxHistorySidebarWidth = maxWidth * 0.2f

                // At a maxWidth of 1000dp the cap is 200dp, so the sidebar is allowed only if
                // minHistorySidebarWidth is at most 200dp.
                enoughSpaceForHistorySidebar = maxHistorySidebarWidth >= minHistorySidebarWidth

                // History sidebar on the left, chat takes the remaining width
                SubcomposeLayout { constraints ->
                    val historySidebarToChatGapPx = historySidebarToChatGap.roundToPx()

                    // The sidebar is always subcomposed and measured, even when hidden, but it is
                    // placed only when visible.
                    val historySidebarPlaceables = subcompose("history") { HistorySidebar(this@BoxWithConstraints) }
                        .map { it.measure(Constraints(maxWidth = maxHistorySidebarWidth.roundToPx())) }

                    val measuredHistorySidebarWidthPx = historySidebarPlaceables.maxOfOrNull { it.width } ?: 0

                    val rightConstraints = if (historySidebarVisible) {
                        // At 1000px wide, with the sidebar measured at 180px and an 8px gap, the
                        // chat gets 812px.
                        constraints.copy(maxWidth = constraints.maxWidth - measuredHistorySidebarWidthPx - historySidebarToChatGapPx)
                    } else {
                        constraints
                    }

                    val chatPlaceables = subcompose("chat") { ChatPanel() }
                        .map { it.measure(rightConstraints) }

                    val height = maxOf(
                        historySidebarPlaceables.maxOfOrNull { it.height } ?: 0,
                        chatPlaceables.maxOfOrNull { it.height } ?: 0,
                    )

                    layout(constraints.maxWidth, height) {
                        var x = 0
                        // x moves past the sidebar and gap so the chat starts to their right, and
                        // stays at 0 when the sidebar is hidden.
                        if (historySidebarVisible) {
                            historySidebarPlaceables.forEach {
                                it.place(x, 0)
                                x += it.width
                                x += historySidebarToChatGapPx
                            }
                        }
                        chatPlaceables.forEach { it.place(x, 0) }
                    }
                }
            }
        }
    }
}
