/*
 * Renders a horizontal, scrollable strip of selectable tabs, with an animated underline for the
 * selected tab and a separator baseline beneath them. TabStrip checks the selected id, registers
 * shortcuts that cycle through enabled tabs, and passes its tabs to TabStripScrollableRow. That
 * row lays the tabs out side by side with a fixed gap, records each tab's left offset and width,
 * and only then composes the indicator from those positions. Selection is reported through
 * onSelect together with the input source, and the strip moves only when the caller passes back a
 * new selectedId.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Separator

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.changeTab
import org.jetbrains.crystal.changeTabBack
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.horizontalFadingEdge
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

private val TabGap = 3.25.unit
private val ContentControlsBaselineGap = 1.25.unit

private val FadeWidth = 4.0.unit
private val IndicatorThickness = 3.dp

/**
 * Exposes the private baseline gap as a Dp so other internal layouts can match the spacing used
 * under the tabs.
 */
internal val contentControlsBaselineGap: Dp
    get() = ContentControlsBaselineGap

@Composable
fun TabStrip(
    tabs: List<TabModel>,
    selectedId: String,
    modifier : Modifier = Modifier,
    onSelect: (id: String, eventGenerator: EventGenerator) -> Unit
) {
    // An empty list draws nothing; the require below would otherwise fail, since no id can be
    // found in an empty list.
    if (tabs.isEmpty()) return

    require(tabs.containsTabId(selectedId)) { "selectedId must be in tabs" }

    val selectedIndex = tabs.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    // In a light theme the indicator uses the fixed light accent, while in a dark theme it follows
    // the current content color.
    val selectedTabIndicatorColor = if (MaterialTheme.colors.isLight) {
        CrystalPalette.Blues.primaryAccent.light
    } else {
        LocalContentColor.current
    }

    // One requester per tab, matched by index to the tabs list; a new set is created only when the
    // tab count changes.
    val focusRequesters = remember(tabs.size) { List(tabs.size) { FocusRequester() } }

    // The subscription is keyed on selectedId, so the shortcut handlers are registered again
    // whenever the selection changes and capture the current selectedIndex.
    DisposableShortcutSubscription(selectedId) {
        addShortcut(changeTab, onPreviewEvent = true) {
            moveSelection(tabs, selectedIndex, onSelect, focusRequesters, 1)
        }
        addShortcut(changeTabBack, onPreviewEvent = true) {
            moveSelection(tabs, selectedIndex, onSelect, focusRequesters, -1)
        }
    }

    Box(modifier) {
        // The indicator lambda gets the positions measured in the row; if selectedIndex has no
        // position, it returns early and draws nothing.
        TabStripScrollableRow(
            modifier = Modifier.fillMaxWidth(),
            selectedTabIndex = selectedIndex,
            indicator = { tabPositions ->
                val tabPosition = tabPositions.getOrNull(selectedIndex) ?: return@TabStripScrollableRow
                Box(
                    Modifier
                        .tabStripIndicatorOffset(tabPosition)
                        .height(IndicatorThickness)
                        .background(selectedTabIndicatorColor, RoundedCornerShape(50))
                )
            },
            tabs = {
                tabs.forEachIndexed { index, model ->
                    key(model.id) {
                        // Keying on model.id keeps each tab's remembered interaction state
                        // attached to that tab when the list is reordered.
                        Tab(
                            modifier = Modifier.focusRequester(focusRequesters[index]),
                            title = model.title,
                            selected = index == selectedIndex,
                            enabled = model.enabled,
                            notification = model.notification,
                            onSelect = { onSelect(model.id, it) }
                        )
                    }
                }
            }
        )

        // The baseline is aligned to the bottom edge of the Box, which is the bottom of each tab's
        // padding, so it lies under the indicator.
        ContentControlsBaseline(Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
internal fun ContentControlsBaseline(modifier: Modifier = Modifier) {
    Separator(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50)),
        PaddingValues(0.dp)
    )
}

@Composable
private fun Tab(
    title: LocalizableString,
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    notification: Boolean = false,
    onSelect: (EventGenerator) -> Unit,
) {
    val i18n = LocalI18n.current
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // The preview key handler runs before selectable, so Enter and Space on key-down report
    // Keyboard as the source instead of Mouse.
    Column(
        modifier
            .cursor(PointerIcon.Hand, !selected && enabled)
            .onPreviewKeyEvent {
                // Only key-down is consumed, and only when enabled; returning false lets every
                // other key, and all keys on a disabled tab, continue to other handlers.
                if (enabled && it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.Spacebar)) {
                    onSelect(EventGenerator.Keyboard)
                    true
                } else {
                    false
                }
            }
            .selectable(
                selected = selected,
                interactionSource = interactionSource,
                indication = null, // Disable hover indication
                enabled = enabled,
                role = Role.Tab,
                onClick = { onSelect(EventGenerator.Mouse) }
            )
            .padding(bottom = ContentControlsBaselineGap),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A disabled tab always uses tertiary text. Otherwise selected, hovered or focused tabs
        // use full content color, and all others use secondary text.
        val textColor by animateColorAsState(
            targetValue = when {
                !enabled -> CrystalPalette.General.tertiaryText.current
                selected || hovered || focused -> LocalContentColor.current
                else -> CrystalPalette.General.secondaryText.current
            },
            animationSpec = fastTween(),
        )
        SpacedRow(NotificationDotGap, alignment = Alignment.CenterVertically) {
            Text(
                text = title.localize(i18n),
                style = MaterialTheme.typography.body1.copy(
                    color = textColor,
                    fontWeight = FontWeight.Medium
                )
            )
            // The dot uses the same active condition as the title text, so both change color
            // together.
            if (notification) NotificationDot(enabled, selected || hovered || focused)
        }
    }
}

private val NotificationDotSize = 0.75.unit
private val NotificationDotGap = 0.75.unit

@Composable
private fun NotificationDot(enabled: Boolean, active: Boolean) {
    val color by animateColorAsState(
        targetValue = when {
            // A disabled dot keeps the accent hue at half alpha, so it stays visible but looks
            // muted.
            !enabled -> CrystalPalette.Blues.primaryAccent.current.copy(alpha = 0.5f)
            active -> CrystalPalette.Blues.primaryAccentHover.current
            else -> CrystalPalette.Blues.primaryAccent.current
        },
        animationSpec = fastTween(),
    )
    Box(
        Modifier
            .size(NotificationDotSize)
            .background(color, roundShape)
            .testTag("tabNotificationDot")
    )
}

/**
 * A horizontally scrollable row of tabs with a selection indicator laid out over them.
 *
 * @param selectedTabIndex the index of the currently selected tab
 * @param indicator draws the selection indicator from the laid-out tab positions
 * @param modifier the [Modifier] to be applied to this tab row
 * @param tabs the tabs inside this tab row
 */
@Composable
private fun TabStripScrollableRow(
    selectedTabIndex: Int,
    indicator: @Composable (tabPositions: List<TabStripTabPosition>) -> Unit,
    modifier: Modifier = Modifier,
    tabs: @Composable () -> Unit,
) {
    // Both widths start at Int.MIN_VALUE, so isScrollable stays false and no fades are drawn until
    // the first layout reports real sizes.
    var viewportWidth by remember { mutableStateOf(Int.MIN_VALUE) }
    var tabRowWidth by remember { mutableStateOf(Int.MIN_VALUE) }
    val isScrollable =
        remember { derivedStateOf { tabRowWidth > viewportWidth } }
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    val scrollableTabData =
        remember(scrollState, coroutineScope) { TabStripScrollableTabData(scrollState, coroutineScope) }
    // The leading fade appears only after the row has been scrolled away from its start.
    val hasLeadingFade by remember { derivedStateOf { isScrollable.value && scrollState.value > 0 } }
    val hasTrailingFade by remember {
        derivedStateOf {
            // Example: viewport 200 px, row 266 px. At scroll 0, 200 < 266, so there is a trailing
            // fade. At scroll 66, 266 is not below 266, so the trailing fade disappears at the
            // end.
            isScrollable.value && viewportWidth + scrollState.value < tabRowWidth
        }
    }
    Box(
        modifier
            .selectableGroup()
            .clipToBounds()
            .horizontalFadingEdge(
                leadingFade = if (hasLeadingFade) FadeWidth else 0.dp,
                trailingFade = if (hasTrailingFade) FadeWidth else 0.dp,
                enabled = isScrollable.value,
            )
            .onGloballyPositioned { viewportWidth = it.size.width }
    ) {
        SubcomposeLayout(
            Modifier
                .fillMaxWidth()
                .wrapContentSize(Alignment.CenterStart)
                .horizontalScroll(scrollState)
                .onGloballyPositioned { tabRowWidth = it.size.width }) { constraints ->
            val tabGapPx = TabGap.roundToPx()
            // With minWidth set to 0, each tab is measured at its own preferred width instead of
            // being stretched to the incoming minimum.
            val tabConstraints =
                constraints.copy(minWidth = 0)
            val placeables = subcompose("Tabs", tabs).map {
                it.measure(
                    tabConstraints
                )
            }
            var layoutWidth = placeables.fold(0) { width, placeable -> width + placeable.width }
            // Gaps are counted only between tabs. Example: widths 80, 100 and 60 px with a 13 px
            // gap give 240 + 2 × 13 = 266. The clamp stops an empty list from producing a negative
            // width.
            layoutWidth += (placeables.size - 1).coerceAtLeast(0) * tabGapPx
            var layoutHeight = 0
            // The row height is that of the tallest tab, which is also the height the indicator is
            // given.
            layoutHeight = placeables.fold(layoutHeight) { height, placeable ->
                maxOf(height, placeable.height)
            }

            // Position the children.
            layout(layoutWidth, layoutHeight) {
                val tabPositions = mutableListOf<TabStripTabPosition>()
                var left = 0
                // Continuing the example, tabs are placed at left offsets 0, 93 and 206 px, and
                // each offset is saved in Dp as a TabStripTabPosition.
                placeables.forEachIndexed { i, placeable ->
                    placeable.placeRelative(left, 0)
                    tabPositions.add(
                        TabStripTabPosition(
                            left = left.toDp(),
                            width = placeable.width.toDp()
                        )
                    )
                    // The offset is not advanced past the last tab, so no trailing gap is added.
                    if (i + 1 < placeables.size) {
                        left += placeable.width + tabGapPx
                    }
                }

                // The indicator is composed during placement because it needs the tab positions,
                // which exist only after the tabs have been measured.
                subcompose("Indicator") {
                    indicator(tabPositions)
                }.forEach {
                    // Fixed constraints matching the whole row make the indicator's offsets
                    // relative to the row's start, which is the same origin as the tab positions.
                    it.measure(Constraints.fixed(layoutWidth, layoutHeight)).placeRelative(0, 0)
                }
                // Called after every placement pass with the viewport width, the current positions
                // and the selected index.
                scrollableTabData.onLaidOut(
                    density = this@SubcomposeLayout,
                    edgeOffset = viewportWidth,
                    tabPositions = tabPositions,
                    selectedTab = selectedTabIndex
                )
            }
        }
    }
}

/**
 * Uses composed so that each place it is applied keeps its own animation state for offset and
 * width.
 */
private fun Modifier.tabStripIndicatorOffset(currentTabPosition: TabStripTabPosition): Modifier =
    composed(
        inspectorInfo = debugInspectorInfo {
            name = "tabStripIndicatorOffset"
            value = currentTabPosition
        }
    ) {
        // Animating both left and width lets the underline slide and resize between tabs of
        // different widths.
        val indicatorOffset by animateDpAsState(
            targetValue = currentTabPosition.left,
            animationSpec = fastTween(),
        )
        val currentTabWidth by animateDpAsState(
            targetValue = currentTabPosition.width,
            animationSpec = fastTween(),
        )
        // The indicator fills the row's width, is then wrapped to its content and pinned to the
        // bottom-left corner, shifted by the animated offset, and sized to the animated tab width.
        fillMaxWidth()
            .wrapContentSize(Alignment.BottomStart)
            .offset(x = indicatorOffset)
            .width(currentTabWidth)
    }

private fun List<TabModel>.containsTabId(tabId: String) = any { it.id == tabId }

/**
 * Checks every other tab in the given direction, wrapping around, and ends on the starting tab at
 * step == size. It returns null only when no tab is enabled.
 */
private fun List<TabModel>.nextEnabledIndex(from: Int, direction: Int): Int? {
    for (step in 1..size) {
        // Adding size before the second modulo keeps backward steps non-negative. Example: size 4,
        // from 0, direction -1 gives ((0 - 1) % 4 + 4) % 4 = 3.
        val index = ((from + step * direction) % size + size) % size
        if (this[index].enabled) return index
    }
    return null
}

private fun moveSelection(
    tabs: List<TabModel>,
    selectedIndex: Int,
    onSelect: (String, EventGenerator) -> Unit,
    focusRequesters: List<FocusRequester>,
    direction: Int
) {
    // When no tab is enabled, the function returns without selecting anything or moving focus.
    val next = tabs.nextEnabledIndex(selectedIndex, direction) ?: return
    onSelect(tabs[next].id, EventGenerator.Keyboard)
    // Focus moves to the newly selected tab, so the Enter and Space handling in Tab then acts on
    // that tab.
    focusRequesters[next].requestFocus()
}
