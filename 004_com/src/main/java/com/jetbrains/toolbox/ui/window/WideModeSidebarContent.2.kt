/*
 * Lays out the wide sidebar as a column: a weighted box holding a vertically scrollable list with
 * top and bottom blinkers drawn over it, and below it a zebra holding the footer content. The
 * invoke composable tracks two heights: the viewport height, measured by onGloballyPositioned, and
 * the content height, whose state is handed to WideModeSidebarScrollContent to fill. It compares
 * them with the scroll offset to decide which blinker shows. Island padding and the indication
 * corner radius are computed once and shared by the scroll content and both blinkers so their
 * edges line up.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter as rememberScrollbarAdapter2
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

import org.jetbrains.crystal.DefaultIslandPadding as defaultIslandPadding
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Wide mode sidebar content: a scrollable area with top and bottom blinkers, followed by a zebra.
 */
internal class WideModeSidebarContent(
    private val layoutDirection: LayoutDirection,
    private val density: Density,
    private val listViewModel: ProvidersListViewModel,
    private val i18n: I18n,
    private val modeSpec: SidebarModeSpec,
    private val selfUpdateViewModel: SelfUpdateViewModel
) {
    @Composable
    operator fun invoke() {
        val scrollState = rememberScrollState()
        val verticalScrollbarAdapter = rememberScrollbarAdapter2(scrollState)

        // Both heights start at Float.MIN_VALUE, the smallest positive float, so before any
        // measurement the content is not taller than the viewport and no blinker shows.
        var scrollableHeight by remember { mutableStateOf(Float.MIN_VALUE) }
        // The scroll content updates this state with its measured height
        val scrollableContentHeightState = remember { mutableStateOf(Float.MIN_VALUE) }
        // The MutableState object itself, not its value, is passed to the scroll content, so its
        // writes cause this composable to recompose and recompute the blinker flags.
        val scrollableContentHeight by scrollableContentHeightState
        val shouldShowVerticalBlinkers = scrollableContentHeight > scrollableHeight
        // The top blinker appears only once the list is scrolled away from its top, meaning the
        // offset is above 0.
        val shouldShowTopBlinker = shouldShowVerticalBlinkers && scrollState.value > 0
        // Example: viewport 400, content 1000. At offset 500, 400 + 500 = 900 < 1000, so the
        // bottom blinker shows. At offset 600, the sum equals 1000, so it hides at the very end.
        val shouldShowBottomBlinker =
            shouldShowVerticalBlinkers && scrollableHeight + scrollState.value < scrollableContentHeight

        Column(
            Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val start = defaultIslandPadding.calculateStartPadding(layoutDirection)
            val top = defaultIslandPadding.calculateTopPadding()
            val end = defaultIslandPadding.calculateEndPadding(layoutDirection)
            val bottom = defaultIslandPadding.calculateBottomPadding()

            // This is a safe cast. When the current indication is not a DefaultIndicationFactory,
            // the corner radius falls back to 0 and content and blinkers get square corners.
            val defaultIndicationFactory: DefaultIndicationFactory? =
                LocalIndication.current as? DefaultIndicationFactory
            val contentCornerRadius = defaultIndicationFactory?.cornerRadius ?: 0.unit

            // weight(1f) gives this box the height left after the zebra is measured, which keeps
            // the zebra pinned to the bottom.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                VerticalScrollable(
                    adapter = verticalScrollbarAdapter,
                    modifier = Modifier
                        .fillMaxHeight()
                        .onGloballyPositioned { coordinates: LayoutCoordinates ->
                            scrollableHeight = coordinates.size.height.toFloat()
                        },
                    content = WideModeSidebarScrollContent(
                        start, top, end, contentCornerRadius, scrollState, density,
                        scrollableContentHeight = scrollableContentHeightState, listViewModel, i18n
                    )
                )

                // The blinkers are declared after the scrollable inside the same Box, so they draw
                // over it. Only the top one takes the top island padding.
                DynamicTopBlinker(
                    shouldShowTopBlinker, Modifier
                        .padding(
                            start = start,
                            top = top,
                            end = end
                        ), contentCornerRadius
                )

                DynamicBottomBlinker(
                    shouldShowBottomBlinker, Modifier
                        .padding(start = start, end = end), contentCornerRadius,
                )
            }
            // SidebarGap serves both as the spacing between zebra items and as the gap separating
            // the zebra from the scroll box above.
            VerticalZebra(
                spacing = SidebarGap, modifier = Modifier.padding(
                    start = start,
                    top = SidebarGap,
                    end = end,
                    bottom = bottom
                )
            ) {
                WideModeSidebarZebraContent(modeSpec, selfUpdateViewModel)
            }
        }
    }
}
