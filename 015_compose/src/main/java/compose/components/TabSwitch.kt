/*
 * Draws a two-tab switcher: a tab row with a sliding indicator sits above a content area that
 * slides horizontally between the left and right items. TabSwitch passes the same `selected` value
 * to the row, to both tabs and to the content, and reports clicks and the changeTab shortcut only
 * through onSwitch, so the caller must pass the new position back in before anything moves.
 * TabSwitchTabRow turns the position into index 0 or 1. TabSwitchScrollableTabRow measures the
 * tabs, works out their positions, and hands those positions to the indicator and to
 * scrollableTabData during the same layout pass.
 */
package compose.components

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.EventGenerator

import com.jetbrains.toolbox.ui.components.layout.ScrollableColumn

import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultTween
import compose.jewel.Cursor
import compose.jewel.cursor
import org.jetbrains.crystal.changeTab

import org.jetbrains.crystal.geometry.unit

import kotlin.math.roundToInt

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import org.jetbrains.crystal.DisposableShortcutSubscription

private val CONTENT_VERTICAL_PADDING = 2.5.unit
private val TAB_HEIGHT = 5.5.unit
private val TAB_TOP_FILLER = 1.unit

private val SELECTED_FONT_WEIGHT = FontWeight.ExtraBold
private val REGULAR_FONT_WEIGHT = FontWeight.Normal

val DEFAULT_TAB_HEIGHT = 5.5.unit
val DefaultTabSwitchContentPadding = PaddingValues(horizontal = 0.unit, vertical = CONTENT_VERTICAL_PADDING)

@Composable
fun TabSwitch(left: TabSwitchItem, right: TabSwitchItem, onSwitch: (POSITIONS, EventGenerator) -> Unit, modifier: Modifier = Modifier, selected: POSITIONS = POSITIONS.LEFT, edgePadding: Dp = APP_HORIZONTAL_PADDING, tabDelimiter: Dp = APP_HORIZONTAL_PADDING, tabRowContent: (@Composable () -> Unit)? = null) {
    Column(modifier, Arrangement.Top, Alignment.Start) {
        // The shortcut only makes sense when the other tab can be selected
        if (selected == POSITIONS.LEFT && right.enabled || selected == POSITIONS.RIGHT && left.enabled) {
            // The handler always asks for the opposite of the current position: with LEFT selected
            // it calls onSwitch(RIGHT, …), and with RIGHT selected it calls onSwitch(LEFT, …).
            DisposableShortcutSubscription(selected) {
                addShortcut(changeTab) {
                    onSwitch(if (selected == POSITIONS.LEFT) POSITIONS.RIGHT else POSITIONS.LEFT, EventGenerator())
                }
            }
        }

        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
            // Without tabRowContent the tabs take the whole row width. With it, the tabs get 55%
            // and the extra content gets the remaining 45%.
            Row(Modifier.weight(if (tabRowContent == null) 1F else 0.55F), Arrangement.Start, Alignment.Top) {
                TabSwitchTabRow(selected, edgePadding = edgePadding, tabDelimiter = tabDelimiter, tabs = {
                    TabSwitchTab(left.title, selected == POSITIONS.LEFT, { onSwitch(POSITIONS.LEFT, EventGenerator()) }, left.modifier, left.enabled, left.badge)
                    TabSwitchTab(right.title, selected == POSITIONS.RIGHT, { onSwitch(POSITIONS.RIGHT, EventGenerator()) }, right.modifier, right.enabled, right.badge)
                })
            }

            if (tabRowContent != null) {
                // The extra content uses the tab height and the same top filler as each tab, so it
                // lines up vertically with the tab labels.
                Row(Modifier.height(TAB_HEIGHT).weight(0.45F).padding(top = TAB_TOP_FILLER, end = edgePadding), Arrangement.End, Alignment.CenterVertically) {
                    tabRowContent()
                }
            }
        }

        TabSwitchContent(selected, left, right)
    }
}

@Composable
fun TabSwitchTabRow(selected: POSITIONS, modifier: Modifier = Modifier, edgePadding: Dp = APP_HORIZONTAL_PADDING, tabDelimiter: Dp = APP_HORIZONTAL_PADDING, tabs: @Composable () -> Unit) {
    // Any value other than LEFT maps to index 1. The same index chooses the indicator's target and
    // is passed on to the scroll data.
    val selectedTabIndex = if (selected == POSITIONS.LEFT) 0 else 1
    // The indicator lambda is given the positions worked out in the row's layout pass, and draws a
    // 3dp bar in the primary colour under the selected tab.
    TabSwitchScrollableTabRow(selectedTabIndex, modifier.height(DEFAULT_TAB_HEIGHT), MaterialTheme.colors.surface, edgePadding = edgePadding, tabDelimiter = tabDelimiter, indicator = {
        TabRowDefaults.Indicator(
            Modifier.tabSwitchTabIndicatorOffset(it[selectedTabIndex]),
            3.dp,
            MaterialTheme.colors.primary
        )
    }, tabs = tabs)
}

@Composable
fun TabSwitchTab(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, badge: String? = null) {
    val weight = if (selected) { SELECTED_FONT_WEIGHT } else { REGULAR_FONT_WEIGHT }
    val transition = updateTransition(selected, label = null)
    val color by transition.animateColor(label = "", transitionSpec = { defaultTween() }, targetValueByState = { LocalContentColor.current })

    // The animated colour is split into an opaque colour and a separate alpha, so content that
    // reads LocalContentAlpha still sees the transition's alpha.
    CompositionLocalProvider(LocalContentColor provides color.copy(alpha = 1f), LocalContentAlpha provides color.alpha) {
        // The hand cursor is shown only on a tab that is enabled and not selected. The selectable
        // uses no indication, passes enabled through to gate onClick, and reports Role.Tab.
        Column(modifier.height(DEFAULT_TAB_HEIGHT).cursor(Cursor.Hand, !selected && enabled).selectable(selected, remember { MutableInteractionSource() }, null, enabled, Role.Tab, onClick).fillMaxWidth(), Arrangement.Center, Alignment.CenterHorizontally) {
            // This filler matches the top padding of tabRowContent, so labels and the extra
            // content share a baseline offset.
            Spacer(Modifier.height(TAB_TOP_FILLER))

            // This inner provider replaces the alpha set above for the title and badge, so text
            // opacity depends only on `enabled`.
            val alpha = if (enabled) ContentAlpha.high else ContentAlpha.disabled
            CompositionLocalProvider(LocalContentAlpha provides alpha) {
                Column {
                    Text(text, fontWeight = weight)
                    // The badge is a second line under the title and appears only when it is
                    // non-null.
                    if (badge != null) {
                        Text(badge)
                    }
                }
            }
        }
    }
}

@Composable
fun TabSwitchContent(selected: POSITIONS, left: TabSwitchItem, right: TabSwitchItem, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // The offset animates from 0 (left shown) to 1 (right shown), and both parts are
        // positioned from it.
        val offset by animateFloatAsState(if (selected == POSITIONS.LEFT) 0F else 1F, defaultTween())
        val maxWidth = constraints.maxWidth
        // Example: with maxWidth 800 and offset 0.5, offsetX is 400, so the left part sits at -400
        // and the right part at 400. At rest on LEFT they sit at 0 and 800, which puts the right
        // part just past the right edge.
        val offsetX = offset * maxWidth

        // Each part is also wrapped in FadeInOut with a flag saying whether it is the selected
        // one, so it fades as well as slides.
        FadeInOut(selected == POSITIONS.LEFT) {
            TabSwitchContentPart(Modifier.offset { IntOffset((-offsetX).roundToInt(), 0) }, left)
        }
        FadeInOut(selected == POSITIONS.RIGHT) {
            TabSwitchContentPart(Modifier.offset { IntOffset((maxWidth - offsetX).roundToInt(), 0) }, right)
        }
    }
}

@Composable
private fun TabSwitchContentPart(modifier: Modifier = Modifier, item: TabSwitchItem) {
    Box(modifier) {
        // Scrollable items give their padding to ScrollableColumn. Other items apply it as a
        // padding modifier on a full-size column.
        if (item.scrollable) {
            ScrollableColumn(Modifier.fillMaxSize(), item.contentPadding) {
                item.content()
            }
        } else {
            Column(Modifier.fillMaxSize().padding(item.contentPadding), Arrangement.Top, Alignment.Start) {
                item.content()
            }
        }
    }
}

private fun Modifier.withoutSizeConstraints(): Modifier {
    return layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) {
            placeable.place(0, 0)
        }
    }
}

/**
 * Lays out the tabs in one measure pass and places an indicator over them. Unlike a fixed row, the
 * content can be wider than the screen and then scrolls horizontally.
 */
@Composable
private fun TabSwitchScrollableTabRow(selectedTabIndex: Int, modifier: Modifier = Modifier, backgroundColor: Color = MaterialTheme.colors.primarySurface, contentColor: Color = contentColorFor(backgroundColor), edgePadding: Dp = APP_HORIZONTAL_PADDING, tabDelimiter: Dp = APP_HORIZONTAL_PADDING, indicator: @Composable (List<TabSwitchTabPosition>) -> Unit = { tabPositions ->
    TabRowDefaults.Indicator(Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]))
}, tabs: @Composable () -> Unit) {
    Surface(modifier.selectableGroup(), color = backgroundColor, contentColor = contentColor) {
        val state = rememberScrollState()
        val coroutineScope = rememberCoroutineScope()
        val scrollableTabData = remember(state, coroutineScope) {
            TabSwitchScrollableTabData(scrollState = state, coroutineScope = coroutineScope)
        }

        // wrapContentSize(CenterStart) lets a narrow row sit at the start of the full width.
        // horizontalScroll lets a wide row scroll, and clipToBounds hides any overflow.
        SubcomposeLayout(Modifier.fillMaxWidth().wrapContentSize(Alignment.CenterStart).horizontalScroll(state).clipToBounds()) { constraints ->
            val padding = edgePadding.roundToPx()
            val delimiter = tabDelimiter.roundToPx()
            // Each tab is measured with minWidth 0 so it may be narrower than any minimum the row
            // receives. The tabs fill slot 0.
            val tabPlaceables = subcompose(0, tabs).map { it.measure(constraints.copy(minWidth = 0)) }
            // With no tabs the height falls back to 0.
            val layoutHeight = tabPlaceables.maxOfOrNull { it.height } ?: 0

            // Tabs go left to right, separated by tabDelimiter and framed by edgePadding
            val tabOffsets = mutableListOf<Int>()
            val tabPositions = mutableListOf<TabSwitchTabPosition>()
            // Example: edgePadding 16px, delimiter 16px, and tab widths 60 and 80 give offsets 16
            // and 92. tabLeft ends at 172, and layoutWidth becomes 188.
            var tabLeft = padding
            tabPlaceables.forEachIndexed { index, placeable ->
                if (index > 0) {
                    tabLeft += delimiter
                }
                tabOffsets.add(tabLeft)
                tabPositions.add(TabSwitchTabPosition(tabLeft.toDp(), placeable.width.toDp()))
                tabLeft += placeable.width
            }
            val layoutWidth = tabLeft + padding

            layout(layoutWidth, layoutHeight) {
                tabPlaceables.forEachIndexed { index, placeable ->
                    placeable.placeRelative(tabOffsets[index], 0)
                }
                // The indicator is composed in its own slot after the tabs, because it needs
                // tabPositions. It is measured at exactly the row size, and its own offset
                // modifier positions it inside that area.
                subcompose(1) { indicator(tabPositions) }.forEach {
                    it.measure(Constraints.fixed(layoutWidth, layoutHeight)).placeRelative(0, 0)
                }
                // Runs on every placement, passing the latest positions, the edge padding and the
                // selected index. scrollableTabData is remembered per scroll state and scope, so
                // it keeps its state across layouts.
                scrollableTabData.onLaidOut(this@SubcomposeLayout, padding, tabPositions, selectedTabIndex)
            }
        }
    }
}

/**
 * Makes the indicator full row width, pins it to the bottom start, and then shifts it by the tab's
 * left edge and narrows it to the tab's width. Both values animate, so the bar slides and resizes
 * between tabs; in the example above it moves from x 16 to x 92.
 */
private fun Modifier.tabSwitchTabIndicatorOffset(currentTabPosition: TabSwitchTabPosition): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        name = ""
        value = currentTabPosition
    }
) {
    val offsetX by animateDpAsState(currentTabPosition.left, defaultTween())
    val width by animateDpAsState(currentTabPosition.width, defaultTween())
    fillMaxWidth().wrapContentSize(Alignment.BottomStart).offset(x = offsetX).width(width)
}
