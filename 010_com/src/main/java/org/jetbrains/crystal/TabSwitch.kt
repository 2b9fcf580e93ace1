/*
 * Builds a tab switcher: a horizontally scrollable row of tab buttons with an animated underline
 * indicator, above a content area that crossfades between tabs. TabSwitch hands the same items and
 * selected index to TabSwitchTabRow and TabSwitchTabContent, and TabSwitchLayout stacks them. The
 * caller owns the selection, and every change is reported through onSwitch, tagged as coming from
 * the mouse or the keyboard. The row measures its tabs in a SubcomposeLayout and records each
 * tab's left edge and width. It then composes the indicator against those positions and passes
 * them to TabSwitchScrollableTabData. Ctrl+Tab and Ctrl+Shift+Tab step through the enabled tabs,
 * wrapping at either end.
 */
package org.jetbrains.crystal

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.material.primarySurface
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
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.awt.event.KeyEvent
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.ScrollableColumn

val DefaultTabHeight = 4.5.unit
private val ContentVerticalPadding = 2.5.unit
/**
 * Padding applies only vertically, so tab content spans the full width of the content area.
 */
val DefaultTabSwitchContentPadding = PaddingValues(
    horizontal = 0.unit,
    vertical = ContentVerticalPadding,
)
/**
 * Both weights are Medium, so the selected/unselected branches that read them currently render the
 * same weight.
 */
private val SelectedTabFontWeight = FontWeight.Medium
private val DefaultTabFontWeight = FontWeight.Medium
/**
 * The x value is in pixels. The row layout adds it to each badge's measured width when reserving
 * space, and withoutSizeConstraints places the badge at the same offset, so both uses must agree.
 */
private val DefaultBadgeOffset = IntOffset(x = 8, y = 0)
private val DefaultScrollableTabRowPadding = 3.unit
private val ChangeTab = Hotkey(KeyEvent.VK_CONTROL, KeyEvent.VK_TAB)
private val ChangeTabBack = Hotkey(listOf(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT), KeyEvent.VK_TAB)

/**
 * Places the tab row above the tab content, both start-aligned. The tab row lambda receives a
 * RowScope and the content lambda none.
 */
@Composable
fun TabSwitchLayout(
    modifier: Modifier = Modifier,
    tabRow: @Composable RowScope.() -> Unit,
    tabContent: @Composable () -> Unit,
) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        tabRow()
    }

    tabContent()
}

@Composable
fun TabSwitch(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    edgePadding: Dp = 3.unit,
    tabDelimiter: Dp = 3.unit,
    topBlinker: (@Composable BoxScope.(Dp) -> Unit)? = VerticalFadeBlinker.Default,
    bottomBlinker: (@Composable BoxScope.(Dp) -> Unit)? = VerticalFadeBlinker.Default,
) {
    // An empty list throws IllegalArgumentException during composition; every public entry point
    // below repeats this check.
    require(items.isNotEmpty()) { "Items cannot be empty" }
    TabSwitchLayout(
        modifier = modifier,
        tabRow = {
            TabSwitchTabRow(
                items = items,
                selectedTabIndex = selectedTabIndex,
                onSwitch = onSwitch,
                edgePadding = edgePadding,
                tabDelimiter = tabDelimiter,
            )
        },
        tabContent = {
            TabSwitchTabContent(
                items = items,
                selectedTabIndex = selectedTabIndex,
                topBlinker = topBlinker,
                bottomBlinker = bottomBlinker,
            )
        },
    )
}


/**
 * Returns the next enabled index after currentIndex in the given direction, wrapping from the last
 * index to 0 (or from 0 to the last). It skips disabled items by recursing from each skipped
 * index. Example with enabled flags [T,F,T,T]: forward from 3 wraps to 0; forward from 0 reaches
 * disabled 1, recurses, and returns 2. If currentIndex is the only enabled item, the walk comes
 * back to it.
 */
private fun getNextIndex(
    items: List<TabSwitchItem>,
    currentIndex: Int,
    increaseIndex: Boolean
): Int {
    require(items.isNotEmpty()) { "Items cannot be empty" }

    if (items.size == 1) return currentIndex
    // Without at least one enabled item the recursion below would never stop, so the index is
    // returned unchanged.
    if (items.none { it.enabled }) return currentIndex

    val delta = if (increaseIndex) 1 else -1

    val end = if (increaseIndex) items.size - 1 else 0
    val start = if (increaseIndex) 0 else items.size - 1

    // At the end for this direction, the walk wraps to the opposite end instead of stepping out of
    // range.
    val nextIndex = if (currentIndex == end) start
    else currentIndex + delta

    return if (items[nextIndex].enabled) nextIndex
    else getNextIndex(items, nextIndex, increaseIndex)
}

@Composable
fun TabSwitchTabRow(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    indicatorColor: Color = MaterialTheme.colors.primary,
    edgePadding: Dp = 3.unit,
    tabDelimiter: Dp = 3.unit,
    tabHeight: Dp = DefaultTabHeight
) {
    require(items.isNotEmpty()) { "Items cannot be empty" }

    // The shortcut handlers close over selectedTabIndex and items from this composition, and the
    // index is handed to the subscription alongside them. Each key press reports the neighbour of
    // the index seen at the last recomposition.
    DisposableShortcutSubscription(selectedTabIndex) {
        addShortcut(ChangeTab) {
            onSwitch(getNextIndex(items, selectedTabIndex, true), EventGenerator.Keyboard)
        }
        addShortcut(ChangeTabBack) {
            onSwitch(getNextIndex(items, selectedTabIndex, false), EventGenerator.Keyboard)
        }
    }

    // The indicator is a 3dp-high bar with fully rounded ends, positioned by
    // tabSwitchTabIndicatorOffset at the selected tab's recorded left edge and width.
    TabSwitchScrollableTabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier.height(tabHeight),
        backgroundColor = Color.Transparent,
        edgePadding = edgePadding,
        tabDelimiter = tabDelimiter,
        indicator = { tabPositions ->
            Box(
                modifier = Modifier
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
                    // TabButton emits the tab and, when the item has a badge, a second child with
                    // layoutId "badge" right after it. The row's layout depends on that order to
                    // pair each badge with its tab.
                    TabButton(
                        item = item,
                        tooltip = item.tooltip,
                        height = tabHeight,
                        selected = index == selectedTabIndex,
                        indicatorColor = indicatorColor,
                        onClick = { onSwitch(index, EventGenerator.Mouse) },
                    )
                }
            }
        }
    )
}

/**
 * Fills the available space with the selected item's content, laid out as a scrolling or plain
 * column depending on the item.
 */
@Composable
fun TabSwitchTabContent(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    topBlinker: (@Composable BoxScope.(Dp) -> Unit)? = VerticalFadeBlinker.Default,
    bottomBlinker: (@Composable BoxScope.(Dp) -> Unit)? = VerticalFadeBlinker.Default,
) {
    require(items.isNotEmpty()) { "Items cannot be empty" }
    Box(
        modifier = modifier.fillMaxSize()
    ) {
        // While the fade runs, both the outgoing and incoming states are composed, and each looks
        // up its own index in items.
        Crossfade(
            targetState = selectedTabIndex,
            animationSpec = fastTween(),
        ) { index ->
            val selectedItem = items[index]

            // Scrollable items get their padding as contentPadding of the ScrollableColumn so it
            // scrolls with the content. Plain items get it as an outer padding of a fixed column.
            if (selectedItem.scrollable) {
                ScrollableColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = selectedItem.contentPadding,
                    topBlinker = topBlinker,
                    bottomBlinker = bottomBlinker,
                ) {
                    selectedItem.content()
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize()
                        .padding(selectedItem.contentPadding)
                ) {
                    selectedItem.content()
                }
            }
        }
    }
}

/**
 * Wraps the tab in a tooltip area only when a tooltip is given. It then emits a badge
 * measure-child that the row uses for spacing.
 */
@Composable
private fun TabButton(
    item: TabSwitchItem,
    tooltip: (@Composable () -> Unit)? = null,
    height: Dp,
    selected: Boolean,
    indicatorColor: Color,
    onClick: () -> Unit
) {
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

    // This copy of the badge is measured by the row only to reserve width after the tab and is
    // never placed. The visible badge is drawn inside TabSwitchTab, which takes no layout space.
    item.badge?.let { badge ->
        BadgeLayout(
            badge = badge,
            selected = selected,
        )
    }
}

@Composable
private fun BadgeLayout(
    badge: String,
    selected: Boolean
) {
    Text(
        text = badge,
        modifier = Modifier.layoutId("badge"),
        fontWeight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight,
        style = MaterialTheme.typography.body1,
    )
}

/**
 * Measures the child with unbounded max width and height. It reports the incoming max width and
 * the child's height, and places the child at offset. Under the fixed zero constraints from
 * requiredSize(0), the reported width is 0, so the badge hangs to the right of the tab text
 * without widening it.
 */
private fun Modifier.withoutSizeConstraints(
    offset: IntOffset = DefaultBadgeOffset,
) = layout { measurable, constraints ->
    val placeable = measurable.measure(
        constraints.copy(
            maxWidth = Constraints.Infinity,
            maxHeight = Constraints.Infinity,
        )
    )
    layout(constraints.maxWidth, placeable.height) {
        placeable.place(offset.x, offset.y)
    }
}


/**
 * Draws one tab whose text color animates to the full content color when selected, hovered or
 * focused, and to a dimmed secondary color otherwise. Disabled tabs use disabled alpha and ignore
 * hover and focus updates.
 */
@Composable
private fun TabSwitchTab(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = DefaultTabHeight,
    indicatorColor: Color = MaterialTheme.colors.primary,
    enabled: Boolean = true,
    badge: String? = null,
    content: @Composable (TextStyle) -> Unit,
) {
    val fontWeight = if (selected) SelectedTabFontWeight
    else DefaultTabFontWeight

    // Hover and focus are tracked locally so they can brighten the tab color independently of
    // selection.
    var hovered by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }

    val cursorModifier = modifier
        .height(height)
        .cursor(PointerIcon.Hand, isActive = !selected && enabled)

    // Focus changes are only recorded while enabled, so a disabled tab keeps whatever focus flag
    // it last had.
    val focusModifier = cursorModifier.onFocusChanged {
        if (enabled) {
            focused = it.isFocused
        }
    }

    // indication = null turns off the default press indication; the color animation below is the
    // only visual feedback.
    val selectableModifier =
        focusModifier.selectable(
            selected = selected,
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )

    val hoverableModifier = selectableModifier.hoverable(
        onMove = {
            if (enabled) {
                hovered = true
            }
        },
        onLeave = {
            if (enabled) {
                hovered = false
            }
        },
    )

    Column(
        modifier = hoverableModifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Unselected text uses the secondary text color, further dimmed by disabled alpha when the
        // tab is disabled.
        val defaultContentColor = if (enabled) SECONDARY_TEXT_COLOR.current else SECONDARY_TEXT_COLOR.current.copy(alpha = ContentAlpha.disabled)
        val contentAlpha = if (enabled) ContentAlpha.high else ContentAlpha.disabled
        val selectedContentColor = LocalContentColor.current.copy(alpha = contentAlpha)

        // The target is the full-alpha content color for any of selected, hovered or focused, and
        // the default color otherwise. Changes animate with fastTween.
        val tabColor by animateColorAsState(
            if (selected || hovered || focused) selectedContentColor else defaultContentColor,
            fastTween(),
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Tab content receives a ready-made subtitle2 style carrying the animated color and
            // weight rather than reading them itself.
            content(
                MaterialTheme.typography.subtitle2.copy(
                    color = tabColor,
                    fontWeight = fontWeight,
                )
            )

            // The badge sits in a zero-size box so it overlays the space the row reserves after
            // this tab instead of enlarging the tab.
            if (badge != null) {
                Box(
                    Modifier.requiredSize(0.unit).withoutSizeConstraints()
                ) {
                    Text(
                        text = badge,
                        color = if (enabled) indicatorColor else indicatorColor.copy(alpha = ContentAlpha.disabled),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.body2
                    )
                }
            }
        }
    }
}


/**
 * Lays out tabs left to right with edgePadding at both ends and tabDelimiter between neighbours,
 * draws the indicator on top, and fades in edge blinkers when the tabs overflow the visible width.
 */
@Composable
private fun TabSwitchScrollableTabRow(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    backgroundColor: Color = MaterialTheme.colors.primarySurface,
    contentColor: Color = contentColorFor(backgroundColor),
    edgePadding: Dp = DefaultScrollableTabRowPadding,
    tabDelimiter: Dp = DefaultScrollableTabRowPadding,
    indicator: @Composable (tabPositions: List<TabSwitchTabPosition>) -> Unit = { tabPositions ->
        TabRowDefaults.Indicator(
            Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]),
            color = MaterialTheme.colors.secondary.copy(alpha = LocalContentAlpha.current),
        )
    },
    tabs: @Composable () -> Unit
) {
    // Both widths start at Int.MIN_VALUE, so the comparison below is false and no blinkers show
    // until both have been positioned.
    var tabRowWidth by remember { mutableStateOf(Int.MIN_VALUE) }
    var tabRowContentWidth by remember { mutableStateOf(Int.MIN_VALUE) }

    // True only when the measured tab content is wider than the visible row, i.e. the row can
    // scroll.
    val displayBlinkers by remember {
        derivedStateOf { tabRowContentWidth > tabRowWidth }
    }

    Box {
        Surface(
            modifier = modifier
                .selectableGroup()
                .onGloballyPositioned { tabRowWidth = it.size.width },
            color = backgroundColor,
            contentColor = contentColor,
        ) {
            val scrollState = rememberScrollState()
            val scope = rememberCoroutineScope()
            // Recreated only if the scroll state or coroutine scope changes, so it persists across
            // layouts.
            val scrollableTabData = remember(scrollState, scope) {
                TabSwitchScrollableTabData(scrollState, scope)
            }

            val displayStartBlinker by remember {
                derivedStateOf { displayBlinkers && scrollState.value > 0 }
            }

            val displayEndBlinker by remember {
                // Shown until the scroll reaches its end. With content 600px wide in a 400px row,
                // it stays visible while the scroll value is below 200.
                derivedStateOf { displayBlinkers && scrollState.value < tabRowContentWidth - tabRowWidth }
            }

            Box(modifier = Modifier) {
                // Because onGloballyPositioned comes after horizontalScroll, it reports the full
                // content width, not the visible width. That gives tabRowContentWidth its meaning
                // in the blinker checks.
                SubcomposeLayout(
                    Modifier
                        .fillMaxWidth()
                        .wrapContentSize(align = Alignment.CenterStart)
                        .horizontalScroll(scrollState)
                        .clipToBounds()
                        .onGloballyPositioned { tabRowContentWidth = it.size.width }
                ) { constraints ->
                    val padding = edgePadding.roundToPx()
                    val delimiter = tabDelimiter.roundToPx()
                    // minWidth is dropped so each tab may be narrower than the row, while the max
                    // constraints are kept.
                    val tabConstraints = constraints.copy(minWidth = 0)

                    // Badges follow their tab in the subcomposed list; they are keyed by the index of that tab
                    val badgePlaceables = mutableMapOf<Int, Placeable>()
                    // Badge children are pulled out of the list, leaving only tabs, and each badge
                    // is keyed by the index of the tab just before it.
                    val tabPlaceables = subcompose("Tabs", tabs).mapIndexed { index, measurable ->
                        if (measurable.layoutId == "badge") {
                            // index minus the badges already seen gives the count of tabs so far,
                            // and minus one gives the preceding tab. For [tab0, tab1, badge, tab2,
                            // badge], index 2 maps to 2-1-0 = 1 and index 4 maps to 4-1-1 = 2.
                            badgePlaceables[index - 1 - badgePlaceables.size] = measurable.measure(tabConstraints)
                            null
                        } else {
                            measurable.measure(tabConstraints)
                        }
                    }.filterNotNull()

                    // The starting width is two edge paddings plus one delimiter per gap. With 3
                    // tabs, 12px padding and 12px delimiters, that is 24+24 = 48, before adding
                    // tab and badge widths.
                    var layoutWidth = padding * 2 + (tabPlaceables.size - 1).coerceAtLeast(0) * delimiter
                    var layoutHeight = 0
                    tabPlaceables.forEachIndexed { index, placeable ->
                        layoutWidth += placeable.width
                        if (badgePlaceables.containsKey(index)) {
                            layoutWidth += badgePlaceables.getValue(index).width + DefaultBadgeOffset.x
                        }
                        layoutHeight = maxOf(layoutHeight, placeable.height)
                    }

                    layout(layoutWidth, layoutHeight) {
                        val tabPositions = mutableListOf<TabSwitchTabPosition>()
                        // left advances by the tab width, then by a delimiter only if another tab
                        // follows, then by the badge width plus offset. Recorded positions
                        // therefore cover the tab alone, not its badge.
                        var left = padding
                        tabPlaceables.forEachIndexed { index, placeable ->
                            placeable.placeRelative(left, 0)
                            tabPositions.add(TabSwitchTabPosition(left.toDp(), placeable.width.toDp()))
                            if (index + 1 < tabPlaceables.size) {
                                left += placeable.width + delimiter
                            }
                            if (badgePlaceables.containsKey(index)) {
                                left += badgePlaceables.getValue(index).width + DefaultBadgeOffset.x
                            }
                        }

                        // The indicator is composed during placement, once tab positions are
                        // known, and is measured at exactly the row's size so it can position
                        // itself anywhere within it.
                        subcompose("Indicator") {
                            indicator(tabPositions)
                        }.forEach {
                            it.measure(Constraints.fixed(layoutWidth, layoutHeight)).placeRelative(0, 0)
                        }

                        // Passes the padding, measured positions, selected index and visible row
                        // width to the shared scroll data after every layout.
                        scrollableTabData.onLaidOut(
                            this@SubcomposeLayout,
                            padding,
                            tabPositions,
                            selectedTabIndex,
                            tabRowWidth,
                        )
                    }
                }

                // The blinkers overlay the left and right edges of the row and fade in and out
                // with the derived flags above.
                FastFadeInOut(
                    displayStartBlinker,
                    Modifier.align(Alignment.CenterStart)
                ) {
                    TabSwitchScrollableTabRowStartBlinker(this@Box)
                }
                FastFadeInOut(
                    displayEndBlinker,
                    Modifier.align(Alignment.CenterEnd)
                ) {
                    TabSwitchScrollableTabRowEndBlinker(this@Box)
                }
            }
        }
    }
}

/**
 * Stretches to the full row width, then aligns the bar to the bottom-start corner, shifts it by
 * the tab's left edge and sizes it to the tab's width. Both values animate, so switching from a
 * tab at 12dp, 50dp wide, to one at 74dp, 60dp wide, slides and stretches the bar together.
 */
private fun Modifier.tabSwitchTabIndicatorOffset(currentTabPosition: TabSwitchTabPosition): Modifier =
    composed(
        inspectorInfo = debugInspectorInfo {
            name = "tabSwitchTabIndicatorOffset"
            value = currentTabPosition
        }
    ) {
        val indicatorOffset by animateDpAsState(currentTabPosition.left, fastTween())
        val indicatorWidth by animateDpAsState(currentTabPosition.width, fastTween())
        fillMaxWidth()
            .wrapContentSize(Alignment.BottomStart)
            .offset(x = indicatorOffset)
            .width(indicatorWidth)
    }
