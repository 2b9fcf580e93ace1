/*
 * Places tabs left to right from the padding, then sizes the indicator to the whole layout and
 * places it, and finally reports the tab positions to the scroll data. The indicator is
 * subcomposed with the collected positions, so it runs only after every tab is placed. Layout
 * width and height come from shared refs that are read when this runs.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.jvm.internal.Ref

@Suppress("LongParameterList")
internal class TabSwitchScrollableTabPlacement(
    private val padding: Int,
    private val tabPlaceables: List<Placeable>,
    private val subcomposeScope: SubcomposeMeasureScope,
    private val scrollableTabData: TabSwitchScrollableTabData,
    private val selectedTabIndex: Int,
    private val delimiter: Int,
    private val badgePlaceables: Map<Int, Placeable>,
    private val indicator: @Composable (List<TabSwitchTabPosition>) -> Unit,
    private val layoutWidth: Ref.IntRef,
    private val layoutHeight: Ref.IntRef,
) : (Placeable.PlacementScope) -> Unit {

    override fun invoke(scope: Placeable.PlacementScope) {
        var left = padding
        val tabPositions = mutableListOf<TabSwitchTabPosition>()
        tabPlaceables.forEachIndexed { index, placeable ->
            with(scope) { placeable.placeRelative(left, 0) }
            // The stored position covers only the tab itself, without any badge or delimiter after
            // it.
            tabPositions += TabSwitchTabPosition(
                left = with(subcomposeScope) { left.toDp() },
                width = with(subcomposeScope) { placeable.width.toDp() },
            )
            // Example: padding 16, widths 100 and 80, delimiter 8 and a 20-wide badge on tab 0 put
            // tab 0 at 16 and tab 1 at 144.
            left += placeable.width + delimiter
            if (badgePlaceables.containsKey(index)) {
                left += badgePlaceables[index]?.width ?: 0
            }
        }
        subcomposeScope.subcompose("") {
            indicator(tabPositions)
        }.forEach { measurable ->
            with(scope) {
                // The fixed constraints make the indicator cover exactly the layout area from the
                // origin.
                measurable.measure(
                    constraints = Constraints.fixed(
                        width = layoutWidth.element,
                        height = layoutHeight.element,
                    ),
                ).placeRelative(0, 0)
            }
        }
        scrollableTabData.onLaidOut(
            density = subcomposeScope,
            edgeOffset = padding,
            tabPositions = tabPositions,
            selectedTab = selectedTabIndex,
        )
    }
}
