/*
 * Shows a modal action's message centered in the space the fill section really occupies. The
 * section reports its layout bounds to a callback, which stores them as a DpSize in composition
 * state. Once that state is set, recomposition draws a Box of that size holding the message inside
 * Loader.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onLayoutRectChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.spatial.RelativeLayoutBounds
import androidx.compose.ui.unit.DpSize
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Loader

class ModalActionView : UiRenderer<Screen.ModalAction> {
    @Composable
    override fun render(data: Screen.ModalAction) {
        View(data) {
            val density = LocalDensity.current
            val layoutDirection = LocalLayoutDirection.current
            // Stays null until the first bounds callback. The callback is keyed on density and
            // layout direction so that size conversion never uses stale values.
            var fillSectionContentSize by remember { mutableStateOf<DpSize?>(null) }
            // Measured size of the fill section, recomputed whenever its layout bounds change
            val onSectionLayoutRectChanged = remember(density, layoutDirection) {
                { bounds: RelativeLayoutBounds ->
                    fillSectionContentSize = getFillSectionContentSize(
                        bounds,
                        density,
                        layoutDirection
                    )
                }
            }
            // Zero throttle and zero debounce deliver each bounds change to the callback without
            // delay.
            section.fill(Modifier.onLayoutRectChanged(0, 0, onSectionLayoutRectChanged)) {
                // On the first frame nothing is drawn here. Content appears after the measured
                // size triggers recomposition.
                fillSectionContentSize?.let { size ->
                    Box(
                        Modifier.size(size),
                        contentAlignment = Alignment.Center
                    ) {
                        textArea {
                            Loader {
                                Text(data.message)
                            }
                        }
                    }
                }
            }
        }
    }
}
