/*
 * Lays out a sidebar as a column with a scrollable upper area that fills the leftover height and a
 * fixed zebra block beneath it. The island padding is resolved once against the layout direction,
 * so the start and end insets flip in right-to-left layouts. The viewport height and the reported
 * content height, together with the scroll offset, decide whether the bottom blinker appears.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter as rememberScrollbarAdapter2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.DefaultIslandPadding as defaultIslandPadding
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.VerticalZebra

class WideModeSidebarContent(
        private val layoutDirection: LayoutDirection,
        private val i18n: I18n,
        private val listViewModel: ProvidersListViewModel,
        private val selfUpdateViewModel: SelfUpdateViewModel,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val start = defaultIslandPadding.calculateStartPadding(layoutDirection)
            val top = defaultIslandPadding.calculateTopPadding()
            val end = defaultIslandPadding.calculateEndPadding(layoutDirection)
            val bottom = defaultIslandPadding.calculateBottomPadding()

            // Weight 1 gives this box whatever height the zebra block leaves, so the zebra keeps
            // its natural size.
            Box(Modifier.weight(1f)) {
                val scrollState = rememberScrollState()

                val scrollbarAdapter = rememberScrollbarAdapter2(scrollState)
                // Both heights start at Float.MIN_VALUE, so they compare equal and no blinker
                // shows before real sizes are measured.
                val scrollableHeight = remember { mutableStateOf(Float.MIN_VALUE) }
                val scrollableContentHeight = remember { mutableStateOf(Float.MIN_VALUE) }
                // For example, with a viewport of 400 and content of 1000, an offset of 300 gives
                // 700 < 1000 and the bottom blinker shows, while at an offset of 600 the sum
                // reaches 1000 and it hides.
                val displayBlinkers = scrollableContentHeight.value > scrollableHeight.value

                // Shown while the content is not scrolled to its end
                val displayBottomBlinker = displayBlinkers && scrollableHeight.value + scrollState.value < scrollableContentHeight.value

                // The viewport height is rewritten on every layout pass and feeds the comparison
                // above.
                VerticalScrollable(
                        scrollbarAdapter,
                        modifier = Modifier
                                .fillMaxHeight()
                                .onGloballyPositioned { c ->
                                    scrollableHeight.value = c.size.height.toFloat()
                                }
                ) {
                    // The bottom inset is left out here and applied to the zebra block instead,
                    // and the content height comes back through the passed mutable state.
                    ScrollableSidebarContent(
                            scrollState = scrollState,
                            start = start,
                            top = top,
                            end = end,
                            scrollableContentHeight = scrollableContentHeight,
                            i18n = i18n,
                            listViewModel = listViewModel,
                    )
                }

                // Declared after the scrollable in the same box, so it draws over the content.
                DynamicBottomBlinker(
                        visible = displayBottomBlinker,
                        modifier = Modifier.padding(start = start, end = end)
                )
            }

            // SidebarGap spaces this block from the area above and is also passed as the zebra's
            // gap.
            VerticalZebra(
                    modifier = Modifier.padding(start = start, end = end, top = SidebarGap, bottom = bottom).clipToBounds(),
                    gap = SidebarGap,
            ) {
                ZebraSidebarContent(selfUpdateViewModel)
            }
        }
    }
}
