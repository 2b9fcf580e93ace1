/*
 * Builds a tab switcher: a row of selectable tabs above a content area that crossfades to the
 * chosen tab. The caller owns the selection, passing selectedTabIndex in and receiving new indices
 * through onSwitch, tagged as mouse or keyboard input. Ctrl+Tab and Ctrl+Shift+Tab cycle through
 * enabled tabs using getNextIndex. The row is a horizontally scrollable SubcomposeLayout that
 * measures each tab plus an optional badge sibling, places them with edge padding and delimiters,
 * then subcomposes the indicator with the resulting tab positions and hands those positions to the
 * scroll helper. Gradient edges fade in while content is hidden past either side.
 */
package org.jetbrains.crystal

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.contentColorFor
import androidx.compose.material.primarySurface
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.awt.event.KeyEvent
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.ScrollableColumn

private val ContentVerticalPadding = 2.5.unit
private val TabHeight = 5.5.unit
private val TabTopFiller = 1.unit

private val SelectedTabFontWeight = FontWeight.Medium
private val DefaultTabFontWeight = FontWeight.Medium
private val DefaultBadgeOffset = IntOffset(8, 0)
private val DefaultScrollableTabRowPadding = 3.unit

/**
 * Exposed so callers can match the height that TabSwitchTabRow and every TabSwitchTab force on
 * themselves.
 */
val DefaultTabHeight = TabHeight

/**
 * Zero horizontal padding and ContentVerticalPadding above and below.
 */
val DefaultTabSwitchContentPadding: PaddingValues = PaddingValues(0.unit, ContentVerticalPadding)

/**
 * @param tabRow row of TabSwitchTabs, where users can select one from set of tabs. For simple usage see [TabSwitch]
 * @param tabContent principal content for chosen tab
 */
@Composable
fun TabSwitchLayout(
    modifier: Modifier = Modifier,
    tabRow: @Composable RowScope.() -> Unit,
    tabContent: @Composable () -> Unit
) {
    // The tab row is stacked over the content, and the content takes whatever height remains.
    Column(modifier) {
        Row(Modifier) {
            tabRow()
        }
        tabContent()
    }
}

/**
 * @param items list of tab items
 * @param selectedTabIndex index of selected tab, should be in range of provided [items]
 * @param onSwitch callback, gives index of selected tab by user and relevant event generator
 * @param modifier modifier
 * @param edgePadding padding from left and right edges of tab row
 * @param tabDelimiter delimiter between tabs
 */
@Composable
fun TabSwitch(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    edgePadding: Dp = 3.unit,
    tabDelimiter: Dp = 3.unit
) {
    // Rejected early because the indicator and content both index into items with
    // selectedTabIndex.
    require(items.isNotEmpty()) { "Items cannot be empty" }
    TabSwitchLayout(
        modifier,
        tabRow = {
            TabSwitchTabRow(items, selectedTabIndex, onSwitch, edgePadding = edgePadding, tabDelimiter = tabDelimiter)
        }
    ) {
        TabSwitchTabContent(items, selectedTabIndex)
    }
}

/**
 * Moves forward one enabled tab, wrapping from the last tab to the first.
 */
private val ChangeTab = Hotkey(
    KeyEvent.VK_CONTROL,
    KeyEvent.VK_TAB
)

/**
 * Same as ChangeTab but with Shift held, moving backwards and wrapping from the first tab to the
 * last.
 */
private val ChangeTabBack = Hotkey(
    listOf(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT),
    KeyEvent.VK_TAB
)

/**
 * Steps one position with wraparound and recurses past disabled tabs; for example, with enabled
 * flags [true, false, true, true], moving forward from 0 skips 1 and returns 2, while moving back
 * from 0 returns 3.
 */
private fun getNextIndex(items: List<TabSwitchItem>, index: Int, increaseIndex: Boolean): Int {
    require(items.isNotEmpty()) { "Items cannot be empty" }
    // This guard guarantees at least one enabled tab, so the recursion ends; if the current tab is
    // the only enabled one, the walk comes back to it.
    if (items.size == 1 || items.none { it.enabled }) {
        return index
    }
    val indexModifier = if (increaseIndex) 1 else -1
    val boundValue = if (increaseIndex) items.size - 1 else 0
    val nextIndexValue = if (increaseIndex) 0 else items.size - 1
    // Only the boundary index wraps around; every other index moves by one in the chosen
    // direction.
    val nextIndex = if (index == boundValue) nextIndexValue else index + indexModifier
    return if (items[nextIndex].enabled) nextIndex else getNextIndex(items, nextIndex, increaseIndex)
}

/**
 * @param items list of tab items
 * @param selectedTabIndex index of selected tab, should be in range of provided [items]
 * @param onSwitch callback, gives index of selected tab by user and relevant event generator
 * @param modifier modifier
 * @param edgePadding padding from left and right edges of tab row
 * @param tabDelimiter delimiter between tabs
 */
@Composable
fun TabSwitchTabRow(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    edgePadding: Dp = 3.unit,
    tabDelimiter: Dp = 3.unit
) {
    require(items.isNotEmpty()) { "Items cannot be empty" }
    // Both handlers compute from the selectedTabIndex captured here, which is why it is passed as
    // a dependency of the subscription.
    DisposableShortcutSubscription(dependencies = arrayOf(selectedTabIndex)) {
        addShortcut(ChangeTab) {
            val next = getNextIndex(items, selectedTabIndex, increaseIndex = true)
            onSwitch(next, EventGenerator.Keyboard)
        }

        addShortcut(ChangeTabBack) {
            val next = getNextIndex(items, selectedTabIndex, increaseIndex = false)
            onSwitch(next, EventGenerator.Keyboard)
        }
    }

    // The indicator lambda indexes tabPositions with selectedTabIndex, so an out-of-range index
    // throws during layout.
    TabSwitchScrollableTabRow(
        selectedTabIndex,
        modifier.height(DefaultTabHeight),
        MaterialTheme.colors.surface,
        edgePadding = edgePadding,
        tabDelimiter = tabDelimiter,
        indicator = { tabPositions ->
            TabRowDefaults.Indicator(
                Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]),
                3.dp,
                MaterialTheme.colors.primary
            )
        },
        tabs = {
            items.forEachIndexed { index, item ->
                key(index) {
                    // The enclosing key is the tab index only, so each tab's group survives a
                    // selection change and keeps its remembered hover and focus state.
                    TabButton(
                        item,
                        item.tooltip,
                        selected = index == selectedTabIndex,
                        onClick = { onSwitch(index, EventGenerator.Mouse) }
                    )
                }
            }
        }
    )
}

/**
 * @param items list of tab items
 * @param selectedTabIndex index of selected tab, should be in range of provided [items]
 * @param modifier modifier
 */
@Composable
fun TabSwitchTabContent(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    modifier: Modifier = Modifier
) {
    require(items.isNotEmpty()) { "Items cannot be empty" }
    // Crossfade is keyed on the index, so a change of selection fades the old tab's content out
    // while the new one fades in.
    Box(modifier.fillMaxSize()) {
        Crossfade(
            selectedTabIndex,
            animationSpec = fastTween()
        ) { screen ->
            val selectedTab = items[screen]
            // Scrollable tabs get contentPadding inside the scroll area, while other tabs are
            // padded on the outside of a plain column.
            if (selectedTab.scrollable) {
                ScrollableColumn(Modifier.fillMaxSize(), contentPadding = selectedTab.contentPadding) {
                    selectedTab.content()
                }
            } else {
                Column(Modifier.fillMaxSize().padding(selectedTab.contentPadding)) {
                    selectedTab.content()
                }
            }
        }
    }
}

@Composable
private fun TabButton(
    item: TabSwitchItem,
    tooltip: @Composable (() -> Unit)? = null,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The tooltip only wraps the tab itself, so the badge sibling emitted below stays outside it.
    if (tooltip != null) {
        TooltipArea(tooltip) {
            TabSwitchTab(
                selected, onClick,
                modifier = item.modifier,
                enabled = item.enabled,
                badge = item.badge,
                content = item.tabContent
            )
        }
    } else {
        TabSwitchTab(
            selected, onClick,
            modifier = item.modifier,
            enabled = item.enabled,
            badge = item.badge,
            content = item.tabContent
        )
    }
    // This Text is a separate child of the tab row, tagged "badge", and measureScrollableTabs
    // reserves its width after the tab it follows; the visible badge is drawn by TabSwitchTab.
    item.badge?.let { BadgeLayout(it, selected) }
}

@Composable
private fun BadgeLayout(badge: String, selected: Boolean) {
    // Font weight follows the tab's selection, so the reserved width matches the text measured for
    // the tab label styling.
    Text(
        badge,
        Modifier.layoutId("badge"),
        fontWeight = if (selected) {
            SelectedTabFontWeight
        } else {
            DefaultTabFontWeight
        },
        style = MaterialTheme.typography.body1
    )
}

/**
 * Measures content without size constraints and places it at [offset]
 */
private fun Modifier.withoutSizeConstraints(offset: IntOffset = DefaultBadgeOffset): Modifier =
    layout { measurable, constraints ->
        val newConstraints = constraints.copy(
            maxWidth = Constraints.Infinity,
            maxHeight = Constraints.Infinity
        )
        // Measuring with unbounded maximums lets the badge keep its natural size even inside a
        // zero-sized parent.
        val placeable = measurable.measure(newConstraints)
        // Reports the incoming maxWidth and the badge height rather than the badge width, so the
        // parent's size decides how much room the badge claims.
        layout(constraints.maxWidth, placeable.height) {
            placeable.place(offset.x, offset.y)
        }
    }

@Composable
private fun TabSwitchTab(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    badge: String? = null,
    content: @Composable (TextStyle) -> Unit
) {
    // Passed with the text style to the content, so selection changes the label's weight.
    val fontWeight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight
    // Hover and focus are kept per tab, so they survive recomposition and feed the highlight color
    // below.
    val isHoveringTab = remember { mutableStateOf(false) }
    val isFocusedState = remember { mutableStateOf(false) }
    val styledModifier = modifier
        .height(DefaultTabHeight)
        .cursor(PointerIcon.Hand, !selected && enabled)
        .onFocusChanged {
            // Disabled tabs never record focus or hover, so they stay in the unselected color.
            if (enabled) {
                isFocusedState.value = it.isFocused
            }
        }
        .selectable(
            selected = selected,
            onClick = onClick,
            enabled = enabled,
            role = Role.Button,
            interactionSource = remember { MutableInteractionSource() },
            indication = null
        )
        .hoverable(
            onMouseOver = { if (enabled) isHoveringTab.value = true },
            onMouseLeft = { if (enabled) isHoveringTab.value = false }
        )
        .fillMaxWidth()
    Column(
        styledModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Disabled tabs use the secondary text color at disabled alpha, while enabled ones use it
        // unchanged.
        val unselectedTextColor = if (enabled) SECONDARY_TEXT_COLOR.current else SECONDARY_TEXT_COLOR.current
            .copy(alpha = ContentAlpha.disabled)
        val targetAlpha = if (enabled) ContentAlpha.high else ContentAlpha.disabled
        val selectedTextColor = LocalContentColor.current.copy(alpha = targetAlpha)
        // With indication set to null there is no ripple, so this animated color is the only
        // feedback for selection, hover and focus.
        val tabColor by animateColorAsState(
            if (selected || isHoveringTab.value || isFocusedState.value) {
                selectedTextColor
            } else {
                unselectedTextColor
            },
            animationSpec = fastTween()
        )
        // Pushes the label down by TabTopFiller inside the vertically centered column.
        Spacer(Modifier.height(TabTopFiller))
        Row {
            content(
                MaterialTheme.typography.subtitle2.copy(
                    color = tabColor,
                    fontWeight = fontWeight
                )
            )
            if (badge != null) {
                // requiredSize(0) gives the badge no room in the Row; it draws past the label at
                // DefaultBadgeOffset, and the row measurement accounts for its width instead.
                Box(Modifier.requiredSize(0.unit).withoutSizeConstraints()) {
                    Text(
                        badge,
                        color = MaterialTheme.colors.primary.copy(alpha = targetAlpha),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.body2
                    )
                }
            }
        }
    }
}

/**
 * Modified Material scrollable tab row; [indicator] receives the positions of the laid out tabs
 */
@Composable
private fun TabSwitchScrollableTabRow(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    backgroundColor: Color = MaterialTheme.colors.primarySurface,
    contentColor: Color = contentColorFor(backgroundColor),
    edgePadding: Dp = DefaultScrollableTabRowPadding,
    tabDelimiter: Dp = DefaultScrollableTabRowPadding,
    indicator: @Composable (tabPositions: List<TabSwitchTabPosition>) -> Unit =
        @Composable { tabPositions ->
            TabRowDefaults.Indicator(
                Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]),
                color = MaterialTheme.colors.secondary.copy(LocalContentAlpha.current)
            )
        },
    tabs: @Composable () -> Unit
) {
    // Visible width of the row, written by onGloballyPositioned on the Surface.
    val scrollableWidth = remember { mutableStateOf(Int.MIN_VALUE) }
    val scrollableContentWidth = remember { mutableStateOf(Int.MIN_VALUE) }
    // Both widths start at Int.MIN_VALUE, so the comparison is false while neither has been
    // reported; after that it is true only when the content is wider than the visible area.
    val displayBlinkers by remember {
        derivedStateOf {
            scrollableContentWidth.value > scrollableWidth.value
        }
    }

    Box {
        Surface(
            modifier.selectableGroup()
                .onGloballyPositioned { coordinates -> scrollableWidth.value = coordinates.size.width },
            color = backgroundColor,
            contentColor = contentColor
        ) {
            val scrollState = rememberScrollState()
            val scope = rememberCoroutineScope()
            // Recreated only when the scroll state or coroutine scope changes, so it keeps its
            // state across layouts.
            val scrollableTabData = remember(scrollState, scope) {
                TabSwitchScrollableTabData(
                    scrollState = scrollState,
                    coroutineScope = scope
                )
            }
            // The start fade shows once the row has been scrolled away from its left edge.
            val displayStartBlinker by remember {
                derivedStateOf { displayBlinkers && scrollState.value > 0 }
            }
            // The end fade shows while content remains past the right edge; for example, with a
            // visible width of 300 and content of 500, it shows at scroll 0 and hides at scroll
            // 200, since 200 + 300 is not below 500.
            val displayEndBlinker by remember {
                derivedStateOf {
                    displayBlinkers && scrollState.value + scrollableWidth.value < scrollableContentWidth.value
                }
            }
            Box {
                // onGloballyPositioned comes after horizontalScroll, so it reports the full
                // content width, not the visible width.
                SubcomposeLayout(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentSize(Alignment.CenterStart)
                        .horizontalScroll(scrollState)
                        .clipToBounds()
                        .onGloballyPositioned { coordinates ->
                            scrollableContentWidth.value = coordinates.size.width
                        }
                ) { constraints ->
                    measureScrollableTabs(
                        edgePadding,
                        tabDelimiter,
                        tabs,
                        scrollableTabData,
                        selectedTabIndex,
                        indicator,
                        scrollableWidth,
                        constraints
                    )
                }

                // A gradient from the surface color to transparent, overlaid on the left edge of
                // the scrolling tabs.
                FastFadeInOut(displayStartBlinker, modifier = Modifier.align(Alignment.CenterStart)) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .width(3.unit)
                            .background(Brush.horizontalGradient(listOf(MaterialTheme.colors.surface, Color.Transparent)))
                    )
                }

                // The mirror of the start fade, running from transparent to the surface color on
                // the right edge.
                FastFadeInOut(displayEndBlinker, modifier = Modifier.align(Alignment.CenterEnd)) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .width(3.unit)
                            .background(Brush.horizontalGradient(listOf(Color.Transparent, MaterialTheme.colors.surface)))
                    )
                }
            }
        }
    }
}

private fun Modifier.tabSwitchTabIndicatorOffset(
    currentTabPosition: TabSwitchTabPosition
): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        name = "tabSwitchTabIndicatorOffset"
        value = currentTabPosition
    }
) {
    // The offset and width animate separately toward the new tab, so the bar slides and resizes
    // together.
    val indicatorOffset by animateDpAsState(targetValue = currentTabPosition.left, animationSpec = fastTween())
    val indicatorWidth by animateDpAsState(targetValue = currentTabPosition.width, animationSpec = fastTween())
    // The indicator is measured at the full row size, so it fills the width, anchors at the bottom
    // start, and is then shifted and narrowed to the tab.
    fillMaxWidth()
        .wrapContentSize(Alignment.BottomStart)
        .offset(x = indicatorOffset)
        .width(indicatorWidth)
}

private fun SubcomposeMeasureScope.measureScrollableTabs(
    edgePadding: Dp,
    tabDelimiter: Dp,
    tabs: @Composable () -> Unit,
    scrollableTabData: TabSwitchScrollableTabData,
    selectedTabIndex: Int,
    indicator: @Composable (tabPositions: List<TabSwitchTabPosition>) -> Unit,
    scrollableWidth: MutableState<Int>,
    constraints: Constraints
): MeasureResult {
    val edgePaddingPx = edgePadding.roundToPx()
    val tabDelimiterPx = tabDelimiter.roundToPx()

    // Clearing minWidth lets each tab take its own content width instead of being stretched.
    val tabConstraints = constraints.copy(minWidth = 0)

    // badges are keyed by the index of the tab they follow
    val badgeMeasurables = mutableMapOf<Int, Placeable>()
    // Subcomposed children arrive in emission order, with each badge directly after the tab it
    // belongs to.
    val tabMeasurables = subcompose("Tabs", tabs)
        .mapIndexedNotNull { index, measurable ->
            if (measurable.layoutId == "badge") {
                // Subtracting the badges already seen turns the child index into a tab index; for
                // example, with children [tab A, badge, tab B, tab C, badge], the first badge maps
                // to 1 - 1 - 0 = 0 and the second to 4 - 1 - 1 = 2.
                badgeMeasurables[index - 1 - badgeMeasurables.size] = measurable.measure(tabConstraints)
                return@mapIndexedNotNull null
            }
            measurable.measure(tabConstraints)
        }

    var layoutHeight = 0
    // Width is both edge paddings plus one delimiter between each pair of tabs; for three 100px
    // tabs, 12px paddings and one 20px badge, the total is 24 + 24 + 300 + 20 + 8 = 376.
    var layoutWidth = edgePaddingPx * 2 + (tabMeasurables.size - 1).coerceAtLeast(0) * tabDelimiterPx
    tabMeasurables.forEachIndexed { index, placeable ->
        layoutWidth += placeable.width
        // A badge adds its width plus the horizontal badge offset, matching where TabSwitchTab
        // draws it.
        if (index in badgeMeasurables) {
            layoutWidth += badgeMeasurables.getValue(index).width + DefaultBadgeOffset.x
        }
        layoutHeight = maxOf(layoutHeight, placeable.height)
    }

    // Badge heights are left out of layoutHeight, so only the tallest tab sets the row height.
    return layout(layoutWidth, layoutHeight) {
        val tabPositions = mutableListOf<TabSwitchTabPosition>()
        // Recorded positions cover only the tab, never its badge, so the indicator underlines the
        // label alone.
        var left = edgePaddingPx
        tabMeasurables.forEachIndexed { index, placeable ->
            placeable.placeRelative(left, 0)
            tabPositions += TabSwitchTabPosition(left.toDp(), placeable.width.toDp())
            // No delimiter follows the last tab, which keeps the placement consistent with the
            // width computed above.
            if (index + 1 < tabMeasurables.size) {
                left += placeable.width + tabDelimiterPx
            }
            if (index in badgeMeasurables) {
                left += badgeMeasurables.getValue(index).width + DefaultBadgeOffset.x
            }
        }

        // The indicator is composed only after the positions are known, which is why
        // SubcomposeLayout is used instead of a plain Layout.
        subcompose("Indicator") {
            indicator(tabPositions)
        }.forEach { measurable ->
            measurable.measure(Constraints.fixed(layoutWidth, layoutHeight)).placeRelative(0, 0)
        }

        // Called during placement on each layout pass, with the edge padding, every tab position,
        // the selected index and the visible row width.
        scrollableTabData.onLaidOut(
            density = this@measureScrollableTabs,
            edgeOffset = edgePaddingPx,
            tabPositions = tabPositions,
            selectedTab = selectedTabIndex,
            scrollableWidth = scrollableWidth.value
        )
    }
}
