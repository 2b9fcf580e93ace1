/*
 * Builds a Compose tab switcher: a layout that stacks a tab row above the selected tab's content,
 * a scrollable tab row with an animated indicator and edge markers, and a content area that shows
 * only the selected item. The caller owns the selection. Mouse clicks and the Ctrl+Tab shortcuts
 * only report an index with an EventGenerator through onSwitch, and the same items and
 * selectedTabIndex must be passed to both the row and the content. Keyboard switching walks past
 * disabled items through getNextIndex. Each badged tab is followed by a sibling text tagged
 * "badge", which the row layout measures to reserve room for the badge that the tab draws itself.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.composed

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey

import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Layout for switching between tabs.
 * Must be used with [TabSwitchTabRow] and [TabSwitchTabContent]
 *
 * **Example**
 *
 * ```kotlin
 *     var switchItems by remember { mutableStateOf(
 *         listOf(
 *             TabSwitchItem(tabContent = { style -> Text(text = "Item", style = style) }, content = { Text(text = "Content of Item") }),
 *          ))
 *     }
 *
 *     var selectedItem by remember { mutableStateOf(0) }
 *
 *    TabSwitchLayout(
 *        tabRow = {
 *            TabSwitchTabRow(switchItems, selectedItem, { index, _ -> selectedItem = index })
 *        },
 *        tabContent = {
 *            TabSwitchTabContent(switchItems, selectedItem)
 *        }
 *    )
 * ```
 *
 * @param tabRow tab row (see [TabSwitchTabRow])
 * @param tabContent content of selected tab (see [TabSwitchTabContent])
 */
@Composable
fun TabSwitchLayout(
    modifier: Modifier = Modifier,
    tabRow: @Composable RowScope.() -> Unit,
    tabContent: @Composable () -> Unit,
) = Column(modifier) {
    // The Row gives tabRow its RowScope receiver, and the Column puts the tab row above the
    // content.
    Row {
        tabRow()
    }

    tabContent()
}

/**
 * Vertical padding of DefaultTabSwitchContentPadding; that padding has no horizontal part.
 */
private val ContentVerticalPadding = 2.5.unit

/**
 * Finds the next enabled index in one direction, wrapping at the ends, for keyboard switching. It
 * returns currentIndex unchanged when there is one item or none is enabled. Otherwise at least one
 * enabled item makes the recursion stop within items.size steps. Example: 4 items, current 3,
 * forward: 3 is the end, so it wraps to 0; if item 0 is disabled, it recurses from 0 and lands on
 * 1. If the current tab is the only enabled one, the walk comes back to it.
 */
private fun getNextIndex(items: List<TabSwitchItem>, currentIndex: Int, increaseIndex: Boolean): Int {
    if (items.isEmpty()) throw IllegalArgumentException("Items cannot be empty")

    return if (items.size == 1 || items.none { it.enabled }) {
        currentIndex
    } else {
        val delta = if (increaseIndex) 1 else -1
        val end = if (increaseIndex) items.size - 1 else 0
        val start = if (increaseIndex) 0 else items.size - 1

        // At the end for this direction (last index going forward, 0 going back), the index wraps
        // to the opposite end instead of leaving the list.
        val nextIndex = if (currentIndex == end) start else currentIndex + delta
        if (items[nextIndex].enabled) nextIndex
        else getNextIndex(items, nextIndex, increaseIndex)
    }
}

/**
 * TabRow for switching between tabs
 * Must be used in [TabSwitchLayout]
 *
 * Supported shortcuts:
 *  - CTRL + TAB - switch to next tab
 *  - CTRL + SHIFT + TAB - switch to previous tab
 *
 * @param items list of tab items (see [TabSwitchItem])
 * @param selectedTabIndex current tab index
 * @param onSwitch switch callback (new tab index, event generator)
 * @param indicatorColor color of the indicator, under tab
 * @param modifier the Modifier to be applied to this tab row
 * @param edgePadding the padding between the start and end tabs and the layout bounds
 * @param tabDelimiter tab delimiter
 * @param tabHeight height of the tab with content
 */
@Composable
fun TabSwitchTabRow(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (index: Int, triggeredBy: EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    indicatorColor: Color = if (MaterialTheme.colors.isLight) {
        // The default indicator color follows the theme: the blue accent in light mode, the dark
        // primary text color otherwise. The same color is used for badge text.
        CrystalPalette.Blues.primaryAccent.light
    } else {
        CrystalPalette.General.primaryText.dark
    },
    edgePadding: Dp = 3.unit,
    tabDelimiter: Dp = 3.unit,
    tabHeight: Dp = DefaultTabHeight,
) {
    // Fails fast on an empty list. selectedTabIndex is not range-checked here; an index outside
    // items fails when the indicator reads tabPositions[selectedTabIndex].
    if (items.isEmpty()) throw IllegalArgumentException("Items cannot be empty")

    // The subscription is keyed on selectedTabIndex, and its handlers compute from the
    // selectedTabIndex and items captured in this composition.
    DisposableShortcutSubscription(selectedTabIndex) {
        // The shortcut only reports the computed index with EventGenerator.Keyboard; the caller
        // must update selectedTabIndex for the tab to change.
        addShortcut(ChangeTab, global = true) {
            onSwitch(getNextIndex(items, selectedTabIndex, true), EventGenerator.Keyboard)
        }
        addShortcut(ChangeTabBack, global = true) {
            onSwitch(getNextIndex(items, selectedTabIndex, false), EventGenerator.Keyboard)
        }
    }

    // The indicator lambda receives the measured positions of all tabs and draws a 3 dp rounded
    // bar at the selected tab's left edge and width.
    TabSwitchScrollableTabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier.height(tabHeight),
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
        }
    ) {
        // key(index) ties each tab's remembered hover, focus and interaction state to its position
        // in the list, not to the item itself.
        items.forEachIndexed { index, item ->
            key(index) {
                // Clicks report EventGenerator.Mouse; disabled tabs do not fire, because
                // selectable receives enabled = false.
                TabButton(item, item.tooltip, tabHeight, selected = index == selectedTabIndex, indicatorColor = indicatorColor) {
                    onSwitch(index, EventGenerator.Mouse)
                }
            }
        }
    }
}

/**
 * Component for displaying tab content
 * Creates a column, with vertical scroll when the selected item is scrollable
 * Must be used in [TabSwitchLayout]
 *
 * @param items list of tab items (see [TabSwitchItem])
 * @param selectedTabIndex current tab index
 * @param modifier the Modifier to apply to this layout node
 */
@Composable
fun TabSwitchTabContent(items: List<TabSwitchItem>, selectedTabIndex: Int, modifier: Modifier = Modifier) {
    // Fails fast on an empty list; only the selected item's content is composed.
    if (items.isEmpty()) throw IllegalArgumentException("Items cannot be empty")

    // items[selectedTabIndex] throws IndexOutOfBoundsException when the index is outside the list.
    val selectedItem = items[selectedTabIndex]
    Box(modifier.fillMaxSize()) {
        // Scrollable items pass contentPadding to ScrollableColumn. Other items apply it as plain
        // padding on a Column that does not scroll.
        if (selectedItem.scrollable) {
            ScrollableColumn(modifier = Modifier.fillMaxSize(), contentPadding = selectedItem.contentPadding) {
                selectedItem.content()
            }
        } else {
            Column(modifier = Modifier.fillMaxSize().padding(selectedItem.contentPadding)) {
                selectedItem.content()
            }
        }
    }
}

/**
 * Wraps the tab in a TooltipArea only when a tooltip is given, then emits BadgeLayout as the next
 * sibling for a badged item. The scrollable row relies on that order: a "badge" measurable
 * directly follows its tab's measurable.
 */
@OptIn(ExperimentalFoundationApi::class)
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
        TooltipArea(tooltip) {
            TabSwitchTab(
                selected,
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
            selected,
            onClick = onClick,
            modifier = item.modifier,
            height = height,
            indicatorColor = indicatorColor,
            enabled = item.enabled,
            badge = item.badge,
            content = item.tabContent
        )
    }
    // The row layout never places this text; it measures it only to reserve room after the tab for
    // the badge that TabSwitchTab draws itself.
    if (item.badge != null) BadgeLayout(item.badge, selected)
}

/**
 * The layoutId "badge" is how TabSwitchScrollableTabRow picks out badge measurables. Its text,
 * weight and style decide how much width is reserved.
 */
@Composable
private fun BadgeLayout(badge: String, selected: Boolean) {
    Text(
        modifier = Modifier.layoutId("badge"),
        text = badge,
        fontWeight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight,
        style = MaterialTheme.typography.body1
    )
}

/**
 * Measures the child with no upper size limit, so it can overflow, and reports the incoming max
 * width with the child's height. Behind requiredSize(0), that width is 0, and the text is placed
 * DefaultBadgeOffset pixels to the right, so the badge takes no room in the tab's Row.
 */
private fun Modifier.withoutSizeConstraints(offset: IntOffset = DefaultBadgeOffset): Modifier = this.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(maxWidth = Int.MAX_VALUE, maxHeight = Int.MAX_VALUE))
    layout(constraints.maxWidth, placeable.height) {
        // The offset is in pixels, not dp, because place takes integer pixel coordinates.
        placeable.place(offset.x, offset.y)
    }
}

/**
 * SelectedTabFontWeight and DefaultTabFontWeight are both FontWeight.Medium, so selection does not
 * change the title's weight.
 */
private val SelectedTabFontWeight = FontWeight.Medium
/**
 * Draws one tab as a selectable, hoverable, focusable column whose title color animates between an
 * idle secondary-text color and the current content color. The hover and focus flags change only
 * while the tab is enabled. The hand cursor shows only on enabled tabs that are not selected. The
 * title composable receives body1 with the animated color and weight, and a badge, if present, is
 * drawn just after it without adding to its size.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TabSwitchTab(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = DefaultTabHeight,
    indicatorColor: Color,
    enabled: Boolean = true,
    badge: String? = null,
    content: @Composable (textStyle: TextStyle) -> Unit,
) {
    val selectedTabFontWeight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight

    var hovered by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }

    val textObjectAlignments = Alignment.CenterHorizontally
    val baseTabModifier =
        modifier.height(height)
            .cursor(PointerIcon.Hand, !selected && enabled)
    // Focus is tracked so a focused tab gets the same highlighted color as a hovered one.
    val onFocusableTabModifier = baseTabModifier.onFocusChanged { focusState ->
        if (enabled) {
            focused = focusState.isFocused
        }
    }

    // indication = null turns off the default visual feedback, so the color animation below is the
    // only response to interaction; selectable also exposes the selected state in semantics.
    val tabModifier = onFocusableTabModifier.selectable(
        selected = selected,
        onClick = onClick,
        role = Role.Button,
        enabled = enabled,
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
    ).hoverable(
        onEnter = {
            if (enabled) {
                hovered = true
            }
        },
        onExit = {
            if (enabled) {
                hovered = false
            }
        }
    ).fillMaxWidth()

    Column(
        modifier = tabModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = textObjectAlignments
    ) {
        // The idle color, used whenever the tab is neither selected, hovered nor focused. On a
        // disabled tab its alpha is halved, so an alpha of 0.6 becomes 0.3.
        val disabledColor =
            if (enabled) CrystalPalette.General.secondaryText.current
            else CrystalPalette.General.secondaryText.current.copy(alpha = CrystalPalette.General.secondaryText.current.alpha * 0.5f)

        // Selected, hovered or focused tabs use the ambient content color, also at half alpha when
        // disabled.
        val selectedContentAlpha = if (enabled) 1f else 0.5f
        val selectedContentColor = LocalContentColor.current.copy(alpha = LocalContentColor.current.alpha * selectedContentAlpha)
        // fastTween makes hover, focus and selection changes fade between colors rather than jump.
        val textColor by animateColorAsState(
            targetValue = if (!selected && !hovered && !focused) disabledColor else selectedContentColor,
            animationSpec = fastTween()
        )
        Row {
            content(MaterialTheme.typography.body1.copy(color = textColor, fontWeight = selectedTabFontWeight))
            if (badge != null) {
                // The zero-size box keeps the badge from widening or shifting the title, and the
                // badge text overflows to the right. The badge uses the indicator color, at half
                // alpha when disabled.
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

/**
 * Ctrl+Tab moves forward and Ctrl+Shift+Tab moves backward through enabled tabs.
 */
private val ChangeTab = Hotkey(InputKey.Ctrl, InputKey.Tab)
private val ChangeTabBack = Hotkey(InputKey.Ctrl, InputKey.Shift, InputKey.Tab)

/**
 * The gap in pixels between a tab and its badge. It is used both to draw the badge and to reserve
 * its width in the row layout, so both stay in step.
 */
private val DefaultBadgeOffset = IntOffset(x = 8, y = 0)
private val DefaultScrollableTabRowPadding = 3.unit

/**
 * Lays tabs side by side in a horizontally scrolling row, with edge padding, fixed gaps and
 * reserved room after each badged tab. It then subcomposes the indicator over the whole row with
 * the measured tab positions. After each placement it passes those positions to the remembered
 * TabSwitchScrollableTabData. It also tracks the visible row width and the full content width to
 * show start and end markers when the tabs overflow.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TabSwitchScrollableTabRow(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    edgePadding: Dp = DefaultScrollableTabRowPadding,
    tabDelimiter: Dp = DefaultScrollableTabRowPadding,
    indicator: @Composable (tabPositions: List<TabSwitchTabPosition>) -> Unit = { tabPositions ->
        TabRowDefaults.Indicator(
            Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]),
            color = MaterialTheme.colors.secondary.copy(LocalContentAlpha.current)
        )
    },
    tabs: @Composable () -> Unit,
) {
    // Both widths start at Int.MIN_VALUE, so while neither is measured the comparison is false.
    // onGloballyPositioned callbacks update them after layout.
    var tabRowWidth by remember { mutableStateOf(Int.MIN_VALUE) }
    var tabRowContentWidth by remember { mutableStateOf(Int.MIN_VALUE) }
    // Markers appear only when the content is wider than the visible row.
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
            // Recreated only when the scroll state or coroutine scope changes, so it survives
            // recompositions.
            val scrollableTabData = remember(scrollState, coroutineScope) {
                TabSwitchScrollableTabData(
                    scrollState = scrollState,
                    coroutineScope = coroutineScope,
                )
            }
            // The start marker shows once the row is scrolled away from its left edge.
            val displayStartBlinker by remember { derivedStateOf { displayBlinkers && scrollState.value > 0 } }
            // The end marker shows while content remains past the right edge. Example: with a 300
            // px row and 500 px content, at scroll 150 the sum 450 < 500 shows it; at scroll 200
            // the sum reaches 500 and hides it.
            val displayEndBlinker by remember { derivedStateOf { displayBlinkers && tabRowWidth + scrollState.value < tabRowContentWidth } }

            Box {
                // Modifiers after horizontalScroll apply to the scrolled content, so
                // onGloballyPositioned reports the full content width rather than the visible
                // width.
                Modifier
                    .fillMaxWidth()
                    .wrapContentSize(Alignment.CenterStart)
                    .horizontalScroll(scrollState)
                    .clipToBounds()
                    .onGloballyPositioned { tabRowContentWidth = it.size.width }
                    .let { scrollModifier ->
                        SubcomposeLayout(modifier = scrollModifier) { constraints ->
                            val padding = edgePadding.roundToPx()
                            val delimiter = tabDelimiter.roundToPx()
                            // minWidth 0 lets each tab take its own width; under horizontalScroll
                            // the max width is unbounded.
                            val tabConstraints = constraints.copy(minWidth = 0)
                            var layoutHeight = 0

                            // Maps a tab's index among tabs only to its badge's placeable.
                            val badgePlaceables = mutableMapOf<Int, Placeable>()

                            // badges follow their tab in the measurables, so their key is the index of that tab
                            val tabPlaceables = subcompose("Tabs", tabs)
                                .mapIndexed { index, measurable ->
                                    if (measurable.layoutId == "badge") {
                                        val placeable = measurable.measure(tabConstraints)
                                        // Converts a badge's position among the measurables to its
                                        // tab's index by subtracting the tab itself and the badges
                                        // already seen. Example: measurables [tab0, badge, tab1,
                                        // tab2, badge] give keys 1-1-0 = 0 and 4-1-1 = 2.
                                        badgePlaceables[index - 1 - badgePlaceables.size] = placeable
                                        null
                                    } else measurable.measure(tabConstraints)
                                }
                                .filterNotNull()

                            // The width is edge padding on both sides, one delimiter between each
                            // pair of tabs, each tab width, and each badge width plus its offset.
                            // Example: padding 10, delimiter 10, tabs of 50, 60 and 70 px, and a
                            // 12 px badge on tab 1 give 20 + 20 + 180 + 20 = 240.
                            var layoutWidth = padding * 2 + (tabPlaceables.size - 1).coerceAtLeast(0) * delimiter
                            tabPlaceables.forEachIndexed { index, placeable ->
                                layoutWidth += placeable.width
                                if (badgePlaceables.containsKey(index)) {
                                    layoutWidth += badgePlaceables.getValue(index).width + DefaultBadgeOffset.x
                                }
                                // Height is the tallest tab; badges do not count toward it.
                                layoutHeight = maxOf(layoutHeight, placeable.height)
                            }

                            layout(layoutWidth, layoutHeight) {
                                val tabPositions = ArrayList<TabSwitchTabPosition>()
                                var left = padding
                                tabPlaceables.forEachIndexed { index, placeable ->
                                    placeable.placeRelative(left, 0)
                                    tabPositions.add(TabSwitchTabPosition(left = left.toDp(), width = placeable.width.toDp()))
                                    // A delimiter is added only between tabs, so the last tab ends
                                    // at layoutWidth minus padding. In the example, tabs land at
                                    // 10, 70 and 160, and tab 2 ends at 230.
                                    if (index + 1 < tabPlaceables.size) left += placeable.width + delimiter
                                    // The badge's reserved width moves the next tab from 140 to
                                    // 160 in the example; the badge placeables themselves are
                                    // never placed.
                                    if (badgePlaceables.containsKey(index)) left += badgePlaceables.getValue(index).width + DefaultBadgeOffset.x
                                }
                                // The indicator is subcomposed during placement because it needs
                                // the final tab positions. It is measured to exactly the row size
                                // and placed at the origin, so it must position itself, as
                                // tabSwitchTabIndicatorOffset does.
                                subcompose("Indicator") { indicator(tabPositions) }
                                    .forEach { it.measure(Constraints.fixed(layoutWidth, layoutHeight)).placeRelative(0, 0) }

                                // Every placement pass hands the positions, selected index, edge
                                // padding, visible row width and density to scrollableTabData.
                                scrollableTabData.onLaidOut(
                                    density = this@SubcomposeLayout,
                                    edgeOffset = padding,
                                    tabPositions = tabPositions,
                                    selectedTab = selectedTabIndex,
                                    rowWidth = tabRowWidth,
                                )
                            }
                        }
                    }

                // The markers sit over the row's start and end edges and fade with FastFadeInOut
                // as the derived flags change.
                FastFadeInOut(displayStartBlinker, Modifier.align(Alignment.CenterStart)) {
                    startBlinker(MaterialTheme.colors)
                }

                FastFadeInOut(displayEndBlinker, Modifier.align(Alignment.CenterEnd)) {
                    endBlinker(MaterialTheme.colors)
                }
            }
        }
    }
}

/**
 * Places the indicator under the given tab, animating its offset and width
 *
 * @param currentTabPosition current tab position
 */
private fun Modifier.tabSwitchTabIndicatorOffset(currentTabPosition: TabSwitchTabPosition) = composed(
    inspectorInfo = debugInspectorInfo {
        name = "tabSwitchTabIndicatorOffset"
        value = currentTabPosition
    }
) {
    // composed gives each use its own animation state, so the left edge and width animate from the
    // previous tab to the new one.
    val indicatorOffset by animateDpAsState(currentTabPosition.left, animationSpec = fastTween())
    val indicatorWidth by animateDpAsState(currentTabPosition.width, animationSpec = fastTween())
    // Fills the width it is given, pins the bar to the bottom start, then shifts it by the
    // animated offset and sets the animated width. This relies on the indicator spanning the whole
    // row, as TabSwitchScrollableTabRow measures it.
    fillMaxWidth()
        .wrapContentSize(Alignment.BottomStart)
        .offset(x = indicatorOffset)
        .width(indicatorWidth)
}

/**
 * Public, and used as the default height by both TabSwitchTabRow and TabSwitchTab.
 */
val DefaultTabHeight = 4.5.unit
private val DefaultTabFontWeight = FontWeight.Medium

/**
 * Default content padding
 */
val DefaultTabSwitchContentPadding: PaddingValues = PaddingValues(horizontal = 0.unit, vertical = ContentVerticalPadding)
