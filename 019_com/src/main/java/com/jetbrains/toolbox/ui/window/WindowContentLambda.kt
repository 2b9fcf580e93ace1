/*
 * Renders a window as a header above its content and, when the window has a grow policy, resizes
 * the window to fit that content. Along each growing axis the content is measured without the
 * window's size limit. After each layout pass the content's coordinates go to resizeWindow,
 * together with the window's anchor and the current scale.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState

class WindowContentLambda(
    private val windowInfo: WindowInfo,
    private val windowState: WindowState,
    private val windowEntity: WindowEntity,
    private val currentScale: MutableState<Float>,
    private val windowScope: WindowScope
) {
    @Composable
    operator fun invoke() {

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            WindowHeader(windowInfo.undecorated)

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

                val growPolicy = windowInfo.growPolicy
                if (growPolicy != null) {
                    val density = LocalDensity.current
                    val modifier = when {
                        // Unbounded wrapping gives the content no maximum size on that axis, so it
                        // reports the size it wants rather than the current window size; an axis
                        // that does not grow stays within the window's constraints.
                        growPolicy.growsVertical && growPolicy.growsHorizontal -> Modifier.wrapContentSize(unbounded = true)
                        growPolicy.growsVertical -> Modifier.wrapContentHeight(unbounded = true)
                        growPolicy.growsHorizontal -> Modifier.wrapContentWidth(unbounded = true)
                        else -> Modifier
                    }
                    // Resize the window to follow the measured content size.
                    val positioning = remember(density, windowState, windowInfo) {
                        { coordinates: LayoutCoordinates ->
                            resizeWindow(
                                density,
                                windowState,
                                coordinates,
                                windowInfo.anchor,
                                currentScale.value
                            )
                        }
                    }
                    // The callback is remembered on density, window state and window info, and it
                    // reads the scale through .value at each call, so a scale change applies on
                    // the next pass without rebuilding it. If neither axis grows, the plain
                    // Modifier still carries this callback.
                    Box(modifier = modifier.onGloballyPositioned(positioning)) {
                        windowEntity.content(windowScope, windowEntity)
                    }
                } else {
                    // With no grow policy, nothing resizes the window, and the content is laid out
                    // within its current size.
                    windowEntity.content(windowScope, windowEntity)
                }
            }
        }
    }
}
