/*
 * Builds a tab switcher: a horizontally scrolling row of tabs with an animated underline and
 * optional badges, and below it the content of the selected tab. The caller owns the selection. It
 * passes `selectedTabIndex` in and gets user choices back through `onSwitch`, which carries the
 * tab index and whether a mouse or keyboard caused it. `TabSwitch` stacks `TabSwitchTabRow` over
 * `TabSwitchTabContent` via `TabSwitchLayout`. The row registers Ctrl+Tab shortcuts and emits one
 * `TabButton` per item. It hands these to `TabSwitchScrollableTabRow`, whose `SubcomposeLayout`
 * measures the tabs, computes a `TabSwitchTabPosition` per tab and uses those positions to place
 * the indicator and feed the scroll helper. Widths that are measured after positioning decide
 * whether fading edge markers appear.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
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

import kotlin.math.max

import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.layout.StartBlinker
import org.jetbrains.crystal.layout.EndBlinker

private val ContentVerticalPadding = 2.5.unit
private val SelectedTabFontWeight = FontWeight.Medium
/**
 * This is the same weight as `SelectedTabFontWeight`, so selection shows through colour and the
 * indicator rather than through text weight.
 */
private val DefaultTabFontWeight = FontWeight.Medium
/**
 * The offset is in pixels. Its x is placed between a tab label and its badge, and the scrollable
 * row adds the same x once per badged tab when it sums widths.
 */
private val DefaultBadgeOffset = IntOffset(8, 0)
private val DefaultScrollableTabRowPadding = 3.unit

val DefaultTabHeight = 4.5.unit
/**
 * The padding is vertical only, so tab content lines up with the row's horizontal edges unless an
 * item sets its own padding.
 */
val DefaultTabSwitchContentPadding = PaddingValues(horizontal = 0.unit, vertical = ContentVerticalPadding)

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
    // An empty list throws `IllegalArgumentException` before anything is composed.
    // `selectedTabIndex` is not checked here, so an out-of-range index fails later when the lists
    // are indexed.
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
 * `TabSwitchTabRow` binds this to "next enabled tab", and the Shift variant below to "previous
 * enabled tab", both wrapping around.
 */
val changeTab = Hotkey(InputKey.Ctrl, InputKey.Tab)
val changeTabBack = Hotkey(InputKey.Ctrl, InputKey.Shift, InputKey.Tab)

@Composable
fun TabSwitchLayout(
    modifier: Modifier = Modifier,
    tabRow: @Composable RowScope.() -> Unit,
    tabContent: @Composable () -> Unit
) {
    // The tab row sits on top and the content goes below it in the same column. `tabContent`
    // normally fills the remaining space through its own `fillMaxSize`.
    Column(modifier = modifier) {
        Row { tabRow() }
        tabContent()
    }
}

/**
 * Finds the neighbouring enabled tab in one direction, wrapping around the ends and recursing past
 * disabled items. With one item, or no enabled items, it returns `currentIndex` unchanged. Because
 * at least one item is enabled, the recursion stops within `items.size` steps, possibly back at
 * `currentIndex`. Example: four items, current 3, forward, item 0 disabled and item 1 enabled: 3
 * wraps to 0, which is disabled, then 0 steps to 1, giving 1.
 */
private fun getNextIndex(items: List<TabSwitchItem>, currentIndex: Int, increaseIndex: Boolean): Int {
    require(items.isNotEmpty()) { "Items cannot be empty" }
    if (items.size == 1) return currentIndex
    if (items.none { it.enabled }) return currentIndex
    val delta = if (increaseIndex) 1 else -1
    val end = if (increaseIndex) items.lastIndex else 0
    val start = if (increaseIndex) 0 else items.lastIndex
    // At the last index going forward, or at index 0 going backward, the search jumps to the
    // opposite end.
    val nextIndex = if (currentIndex == end) start else currentIndex + delta
    return if (items[nextIndex].enabled) nextIndex else getNextIndex(items, nextIndex, increaseIndex)
}

@Composable
fun TabSwitchTabRow(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    indicatorColor: Color =
        if (MaterialTheme.colors.isLight) CrystalPalette.Blues.primaryAccent.light
        else CrystalPalette.General.primaryText.dark,
    edgePadding: Dp = 3.unit,
    tabDelimiter: Dp = 3.unit,
    tabHeight: Dp = DefaultTabHeight
) {
    require(items.isNotEmpty()) { "Items cannot be empty" }

    // The current `selectedTabIndex` is the subscription's argument, and both handlers compute the
    // neighbour from it and report `EventGenerator.Keyboard`.
    DisposableShortcutSubscription(selectedTabIndex) {
        addShortcut(changeTab, true) { onSwitch(getNextIndex(items, selectedTabIndex, true), EventGenerator.Keyboard) }
        addShortcut(changeTabBack, true) { onSwitch(getNextIndex(items, selectedTabIndex, false), EventGenerator.Keyboard) }
    }

    // The indicator lambda reads `tabPositions[selectedTabIndex]`. Those positions are built
    // during layout in `TabSwitchScrollableTabRow`, one per tab in item order. The bar is 3 dp
    // tall with fully rounded ends.
    TabSwitchScrollableTabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier.height(tabHeight),
        edgePadding = edgePadding,
        tabDelimiter = tabDelimiter,
        indicator = { tabPositions ->
            Box(
                Modifier
                    .tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex])
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(indicatorColor, RoundedCornerShape(50))
                    .tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex])
            )
        },
        tabs = {
            items.forEachIndexed { index, item ->
                key(index) {
                    // `key(index)` ties each tab's remembered hover and focus state to its slot.
                    // The click reports the index with `EventGenerator.Mouse`.
                    TabButton(
                        item = item,
                        tooltip = item.tooltip,
                        height = tabHeight,
                        selected = index == selectedTabIndex,
                        indicatorColor = indicatorColor,
                        onClick = { onSwitch(index, EventGenerator.Mouse) }
                    )
                }
            }
        }
    )
}

@Composable
fun TabSwitchTabContent(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    modifier: Modifier = Modifier
) {
    require(items.isNotEmpty()) { "Items cannot be empty" }
    // An index outside `items` throws here, at the point where content is chosen.
    val selectedItem = items[selectedTabIndex]

    Box(modifier = modifier.fillMaxSize()) {
        // Scrollable items pass their padding as `contentPadding` to `ScrollableColumn`. Other
        // items apply it as a plain padding modifier on a filling `Column`.
        if (selectedItem.scrollable) {
            ScrollableColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = selectedItem.contentPadding
            ) { selectedItem.content() }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(selectedItem.contentPadding)
            ) { selectedItem.content() }
        }
    }
}

/** The content of [item] alone, as [TabSwitchTabContent] shows a selected tab. */
@Composable
fun TabSwitchSelectedTab(item: TabSwitchItem) = TabSwitchTabContent(listOf(item), 0)

@Composable
private fun TabButton(
    item: TabSwitchItem,
    tooltip: (@Composable () -> Unit)? = null,
    height: Dp,
    selected: Boolean,
    indicatorColor: Color,
    onClick: () -> Unit
) {
    // Both branches build the same tab. The tooltip branch only wraps it in `TooltipArea`, so the
    // wrapper becomes the node the row measures.
    if (tooltip != null) {
        TooltipArea(tooltip = tooltip) {
            TabSwitchTab(
                selected = selected,
                onClick = onClick,
                modifier = item.modifier,
                height = height,
                indicatorColor = indicatorColor,
                enabled = item.enabled,
                badge = item.badge,
                content = item.tabContent
            )
        }
    } else {
        TabSwitchTab(
            selected = selected,
            onClick = onClick,
            modifier = item.modifier,
            height = height,
            indicatorColor = indicatorColor,
            enabled = item.enabled,
            badge = item.badge,
            content = item.tabContent
        )
    }
    // The badge is emitted again as a sibling node tagged `"badge"` directly after the tab.
    // `TabSwitchScrollableTabRow` relies on that order: it measures this node only to reserve
    // width and never places it. The visible badge is drawn inside `TabSwitchTab`.
    item.badge?.let {
        BadgeLayout(badge = it, selected = selected)
    }
}


@Composable
private fun BadgeLayout(badge: String, selected: Boolean) {
    Text(
        text = badge,
        modifier = Modifier.layoutId("badge"),
        fontWeight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight,
        style = MaterialTheme.typography.body1
    )
}

/**
 * The child is measured with unbounded maximum width and height. The modifier then reports the
 * incoming `maxWidth` and the child's height, and places the child at `offset`. Under
 * `requiredSize(0.unit)` the incoming `maxWidth` is 0, so the badge takes no width in the tab's
 * Row and is drawn past the label by `offset.x` pixels.
 */
private fun Modifier.withoutSizeConstraints(offset: IntOffset = DefaultBadgeOffset): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(
        constraints.copy(
            maxWidth = Constraints.Infinity,
            maxHeight = Constraints.Infinity
        )
    )
    layout(constraints.maxWidth, placeable.height) {
        placeable.place(offset.x, offset.y)
    }
}

@Composable
private fun TabSwitchTab(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = DefaultTabHeight,
    indicatorColor: Color,
    enabled: Boolean = true,
    badge: String? = null,
    content: @Composable (TextStyle) -> Unit,
) {
    val fontWeight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight
    // Hover and focus only change while the tab is enabled. Together with `selected`, they decide
    // the animated text colour below.
    var hovered by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    // The hand cursor shows only on tabs that can be clicked to change selection. `indication =
    // null` removes the press ripple. The tab is exposed to accessibility as a selectable button.
    val tabModifier = modifier
        .height(height)
        .cursor(PointerIcon.Hand, !selected && enabled)
        .onFocusChanged { if (enabled) focused = it.isFocused }
        .selectable(
            selected = selected,
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick
        )
        .hoverable(
            onEnter = { if (enabled) hovered = true },
            onExit = { if (enabled) hovered = false }
        )
    Column(
        modifier = tabModifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Disabled tabs halve the alpha of the secondary text colour. For example, an alpha of 0.8
        // becomes 0.4.
        val defaultContentColor = if (enabled) CrystalPalette.General.secondaryText.current else CrystalPalette.General.secondaryText.current.copy(alpha = CrystalPalette.General.secondaryText.current.alpha * 0.5f)
        val contentAlpha = if (enabled) 1f else 0.5f
        val selectedContentColor = LocalContentColor.current.copy(alpha = LocalContentColor.current.alpha * contentAlpha)
        // The idle colour (not selected, hovered or focused) is the secondary text colour.
        // Otherwise it is the ambient content colour at full or half alpha. Changes animate with
        // `fastTween`.
        val tabColor by animateColorAsState(if (!selected && !hovered && !focused) defaultContentColor else selectedContentColor, fastTween())
        Row {
            // Items render their own label from the supplied style, so the animated colour and
            // weight reach them only through this argument.
            content(MaterialTheme.typography.body1.copy(
                color = tabColor,
                fontWeight = fontWeight
            ))
            if (badge != null) {
                Box(Modifier.requiredSize(0.unit).withoutSizeConstraints()) {
                    Text(
                        text = badge,
                        color = if (enabled) indicatorColor else indicatorColor.copy(alpha = indicatorColor.alpha * 0.5f),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.body2
                    )
                }
            }
        }
    }
}

@Composable
private fun TabSwitchScrollableTabRow(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    edgePadding: Dp = DefaultScrollableTabRowPadding,
    tabDelimiter: Dp = DefaultScrollableTabRowPadding,
    indicator: @Composable (tabPositions: List<TabSwitchTabPosition>) -> Unit = @Composable { tabPositions ->
        TabRowDefaults.Indicator(
            modifier = Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]),
            color = MaterialTheme.colors.secondary.copy(alpha = LocalContentAlpha.current),
        )
    },
    tabs: @Composable () -> Unit
) {
    // Both widths start at `Int.MIN_VALUE`, so `displayBlinkers` stays false until both have been
    // reported by `onGloballyPositioned`.
    var tabRowWidth by remember { mutableStateOf(Int.MIN_VALUE) }
    var tabRowContentWidth by remember { mutableStateOf(Int.MIN_VALUE) }
    // This is true when the scrollable content is wider than the visible row.
    val displayBlinkers by remember { derivedStateOf { tabRowContentWidth > tabRowWidth } }
    Box {
        Surface(
            modifier = modifier
                .selectableGroup()
                .onGloballyPositioned { tabRowWidth = it.size.width },
            color = Color.Transparent,
        ) {
            val scrollState = rememberScrollState()
            val coroutineScope = rememberCoroutineScope()
            val scrollableTabData = remember(scrollState, coroutineScope) { TabSwitchScrollableTabData(scrollState, coroutineScope) }
            // Example: row 300, content 500, scroll 100. The start marker shows because scroll >
            // 0, and the end marker shows because 300 + 100 < 500. At scroll 200 the end check 500
            // < 500 fails and the end marker hides.
            val displayStartBlinker by remember { derivedStateOf { displayBlinkers && scrollState.value > 0 } }
            val displayEndBlinker by remember { derivedStateOf { displayBlinkers && tabRowWidth + scrollState.value < tabRowContentWidth } }
            Box {
                SubcomposeLayout(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentSize(Alignment.CenterStart)
                        .horizontalScroll(scrollState)
                        .clipToBounds()
                        .onGloballyPositioned { tabRowContentWidth = it.size.width }
                ) { constraints ->
                    val edgePaddingPx = edgePadding.roundToPx()
                    val tabDelimiterPx = tabDelimiter.roundToPx()
                    // Tabs get a minimum width of 0, so each takes its own intrinsic width.
                    val minTabWidth = 0
                    val tabConstraints = constraints.copy(minWidth = minTabWidth)
                    val tabBadgeMap = mutableMapOf<Int, Placeable>()
                    // Tab nodes and badge nodes arrive in one sequence, and only tab nodes become
                    // `tabPlaceables`.
                    val tabPlaceables = subcompose("Tabs", tabs)
                        .mapIndexedNotNull { index, measurable ->
                            // A badge follows its tab, so it is keyed by the index of the preceding tab
                            if (measurable.layoutId == "badge") {
                                // The raw index counts the badges seen so far, so those are
                                // subtracted to get the tab index. Example: A, B, badge, C, badge.
                                // The first badge at 2 maps to 2−1−0 = 1 (B), and the second at 4
                                // maps to 4−1−1 = 2 (C).
                                tabBadgeMap[index - 1 - tabBadgeMap.size] = measurable.measure(tabConstraints)
                                null
                            } else measurable.measure(tabConstraints)
                        }

                    // The width is both edge paddings plus a delimiter between each pair of tabs,
                    // then tab widths plus badge widths and offsets. Example: edge 10, delimiter
                    // 8, three 50-px tabs, one 12-px badge with offset 8 gives 20 + 16 + 150 + 12
                    // + 8 = 206.
                    var layoutWidth = edgePaddingPx * 2 + (tabPlaceables.size - 1).coerceAtLeast(0) * tabDelimiterPx
                    var layoutHeight = 0
                    tabPlaceables.forEachIndexed { index, placeable ->
                        layoutWidth += placeable.width
                        if (tabBadgeMap.containsKey(index)) layoutWidth += tabBadgeMap.getValue(index).width + DefaultBadgeOffset.x
                        layoutHeight = max(layoutHeight, placeable.height)
                    }

                    // Placement repeats the width arithmetic, so positions line up with the width
                    // reported to `layout`.
                    layout(layoutWidth, layoutHeight) {
                        val tabPositions = mutableListOf<TabSwitchTabPosition>()
                        var left = edgePaddingPx
                        tabPlaceables.forEachIndexed { index, placeable ->
                            placeable.placeRelative(
                                x = left,
                                y = 0,
                            )
                            // Positions record only the tab itself, not its badge, so the
                            // indicator underlines just the label area.
                            tabPositions += TabSwitchTabPosition(
                                left = left.toDp(),
                                width = placeable.width.toDp()
                            )
                            // No delimiter is added after the last tab. A badge still shifts
                            // `left` past its width and offset.
                            if (index + 1 < tabPlaceables.size) left += placeable.width + tabDelimiterPx
                            if (tabBadgeMap.containsKey(index)) left += tabBadgeMap.getValue(index).width + DefaultBadgeOffset.x
                        }
                        // The indicator is composed during placement because it needs the
                        // positions just computed. It is measured at exactly the row size, so its
                        // own offset modifiers place the bar relative to the whole row.
                        subcompose("Indicator") { indicator(tabPositions) }
                            .forEach {
                                it.measure(
                                    Constraints.fixed(
                                        layoutWidth,
                                        layoutHeight
                                    )
                                )
                                    .placeRelative(0, 0)
                            }
                        // After every layout, the scroll helper receives the tab positions, the
                        // selected index, the edge offset and the visible row width. That width
                        // can still be `Int.MIN_VALUE` before the first positioning.
                        scrollableTabData.onLaidOut(
                            density = this@SubcomposeLayout,
                            edgeOffset = edgePaddingPx,
                            tabPositions = tabPositions,
                            selectedTab = selectedTabIndex,
                            tabRowWidth = tabRowWidth,
                        )
                    }
                }
                // The edge markers fade in and out at the start and end of the row when the
                // conditions above change.
                FastFadeInOut(displayStartBlinker, Modifier.align(Alignment.CenterStart)) {
                    with(this@Box) { StartBlinker() }
                }
                FastFadeInOut(displayEndBlinker, Modifier.align(Alignment.CenterEnd)) {
                    with(this@Box) { EndBlinker() }
                }
            }
        }
    }
}

/**
 * The modifier animates both the left offset and the width toward the target tab with `fastTween`,
 * so the underline slides and resizes between tabs. It fills the width, pins to the bottom-start
 * corner, then shifts and sizes the bar. `inspectorInfo` exposes the target position to layout
 * inspection tools.
 */
private fun Modifier.tabSwitchTabIndicatorOffset(currentTabPosition: TabSwitchTabPosition): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        name = "tabSwitchTabIndicatorOffset"
        value = currentTabPosition
    }
) {
    val indicatorOffset by animateDpAsState(
        targetValue = currentTabPosition.left,
        animationSpec = fastTween()
    )
    val currentTabWidth by animateDpAsState(
        targetValue = currentTabPosition.width,
        animationSpec = fastTween()
    )
    fillMaxWidth()
        .wrapContentSize(Alignment.BottomStart)
        .offset(x = indicatorOffset)
        .width(currentTabWidth)
}
