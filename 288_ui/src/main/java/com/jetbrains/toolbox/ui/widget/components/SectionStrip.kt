/*
 * Draws a row of section tabs followed by a dropdown button that lists hidden sections. Each tab
 * reports its horizontal bounds, measured in scroll-content pixels, into a map that belongs to the
 * row. The scroll logic reads that map when the active section changes, so the active tab is
 * brought into view. A secondary click on a tab opens a context menu built from WidgetSectionMenu.
 * A hotkey pressed on a tab runs an action from that same menu. Menu picks go to close(...) on an
 * AnimatedClosableManager, which is built around the callback that handles the pick.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.app.desktop.compose.input.matches
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.AnimatedClosableManager
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.LocalDirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.actions.WidgetSectionMenu
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.components.tabstrip.IconTab
import com.jetbrains.toolbox.ui.components.tabstrip.Tab
import com.jetbrains.toolbox.ui.components.tabstrip.TabCornerRadius
import com.jetbrains.toolbox.ui.components.tabstrip.TabHeight
import com.jetbrains.toolbox.ui.components.tabstrip.TabRow
import com.jetbrains.toolbox.ui.components.tabstrip.TabRowGap
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

import org.jetbrains.crystal.DropdownElevationOverlay
import org.jetbrains.crystal.Item
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.onSecondaryClick
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Lays out the scrollable tab row and then the hidden-section menu. Tab clicks and hidden-section
 * picks are only forwarded to the caller's callbacks; this function holds no selection state of
 * its own.
 */
@Composable
fun SectionStrip(
    sections: List<SectionId>,
    hiddenSections: List<SectionId>,
    activeSectionId: SectionId?,
    modifier: Modifier = Modifier,
    onTabClick: (SectionId) -> Unit,
    onShowHiddenSection: (SectionId) -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // With no visible sections, the tab row and its gap are skipped, and only the menu anchor
        // remains. weight(1f, false) lets the row shrink and scroll when space runs short, without
        // stretching to fill the row, so the anchor sits right after the last tab.
        if (sections.isNotEmpty()) {
            SectionTabRow(
                modifier = Modifier.weight(1f, false),
                sections = sections,
                activeSectionId = activeSectionId,
                onTabClick = onTabClick
            )
            HSpacer(TabRowGap)
        }

        // Renders nothing when hiddenSections is empty.
        TabRowMenu(hiddenSections = hiddenSections, onShowHiddenSection = onShowHiddenSection)
    }
}

/**
 * A horizontally scrolling tab row. It tracks each tab's bounds so that a newly active tab that is
 * partly off-screen can be scrolled into view by an animation.
 */
@Composable
private fun SectionTabRow(
    modifier: Modifier = Modifier,
    sections: List<SectionId>,
    activeSectionId: SectionId?,
    onTabClick: (SectionId) -> Unit,
) {
    val state = rememberScrollState()
    // The strip's X position in root coordinates. Tabs subtract it from their own root X to get a
    // position relative to the strip.
    var stripOriginX by remember { mutableIntStateOf(0) }
    // The visible (viewport) width of the strip in pixels, not the width of the scrolled content.
    var stripWidth by remember { mutableIntStateOf(0) }
    // Maps each composed tab to its start..end pixel range in scroll-content coordinates, so the
    // scroll position is already added in. Tabs add their entry on layout and remove it on
    // dispose.
    val tabLayoutCoordinatesMap = remember { mutableStateMapOf<SectionId, IntRange>() }

    // Brings the active tab into view, also revealing half of the neighbouring tab in the scroll direction
    val scrollToTabIfNeeded: suspend CoroutineScope.(SectionId?) -> Unit =
        remember(state, sections) {
            {
                // Does nothing for a null id or for a tab that has not reported its bounds yet.
                // Scrolling happens only when the tab sticks out past the left edge (state.value)
                // or the right edge (state.value + stripWidth).
                it?.let { id ->
                    tabLayoutCoordinatesMap[id]?.let { bounds ->
                        if (bounds.first < state.value || bounds.last > state.value + stripWidth) {
                            val index = sections.indexOfFirst { tab ->
                                tab == id
                            }
                            // The tab overflows to the right, so the scroll puts the next tab's
                            // centre on the right edge. For example, with stripWidth 300 and the
                            // next tab at 400..500, the centre is 450 and scrollTo is 150.
                            var scrollTo = if (bounds.last > state.value + stripWidth) {
                                val nextTab = sections.getOrNull(index + 1)
                                val nextBounds = nextTab?.let { tabLayoutCoordinatesMap[it] }
                                if (nextBounds != null) {
                                    val nextBoundsCenter =
                                        (nextBounds.last - nextBounds.first) / 2 + nextBounds.first
                                    nextBoundsCenter - stripWidth
                                } else {
                                    // For the last tab, or when the next tab has no bounds, the
                                    // scroll aligns this tab's right end with the viewport's right
                                    // edge.
                                    bounds.last - stripWidth
                                }
                            } else {
                                // The tab overflows to the left, so the scroll puts the previous
                                // tab's centre on the left edge. A previous tab at 100..200 gives
                                // scrollTo 150.
                                val previousTab = sections.getOrNull(index - 1)
                                val previousBounds = previousTab?.let { tabLayoutCoordinatesMap[it] }
                                if (previousBounds != null) {
                                    (previousBounds.last + previousBounds.first) / 2
                                } else {
                                    // For the first tab, or when the previous tab has no bounds,
                                    // the scroll aligns this tab's start with the left edge.
                                    bounds.first
                                }
                            }
                            // Neighbour-based targets can fall below 0 or beyond the scroll range
                            // near the ends, so they are clamped to 0..maxValue.
                            scrollTo = scrollTo.coerceIn(0, state.maxValue)
                            state.animateScrollTo(scrollTo, TabScrollAnimation)
                        }
                    }
                }
            }
        }

    // Set from the Box that wraps TabRow, so it measures the visible viewport. The lambda is
    // remembered so that the same instance is passed on every recomposition.
    val onStripRootCoordinates: (LayoutCoordinates) -> Unit = remember {
        {
            stripOriginX = it.positionInRoot().x.roundToInt()
            stripWidth = it.size.width
        }
    }
    // Keyed on activeSectionId, which ties the scroll check to changes of the active tab.
    DatabaseEffect(
        key = activeSectionId,
        effect = scrollToTabIfNeeded
    )
    Box(modifier = modifier.onGloballyPositioned(onStripRootCoordinates)) {
        TabRow(
            modifier = Modifier
                .height(TabHeight)
                .clip(RoundedCornerShape(TabCornerRadius)),
            scrollState = state
        ) {
            for (sectionId in sections) {
                // key(sectionId) ties each tab's remembered callbacks and its DisposableEffect to
                // its id rather than to its position in the list.
                key(sectionId) {
                    SectionTab(
                        sectionId = sectionId,
                        selected = sectionId == activeSectionId,
                        scrollState = state,
                        stripOriginX = stripOriginX,
                        onBoundsChanged = remember(sectionId) {
                            { bounds: IntRange? ->
                                if (bounds != null) {
                                    tabLayoutCoordinatesMap[sectionId] = bounds
                                } else {
                                    // A null from a tab means it left composition, so its stale
                                    // range must not steer the scrolling.
                                    tabLayoutCoordinatesMap.remove(sectionId)
                                }
                            }
                        },
                        onClick = remember(onTabClick, sectionId) { { onTabClick(sectionId) } }
                    )
                }
            }
        }
    }
}

/**
 * Shows an anchor button and a dropdown of the hidden sections, only when any exist. Picking an
 * entry closes the menu with that section id, through a manager built around onShowHiddenSection.
 */
@Composable
private fun TabRowMenu(
    modifier: Modifier = Modifier,
    hiddenSections: List<SectionId>,
    onShowHiddenSection: (SectionId) -> Unit,
) {
    if (hiddenSections.isNotEmpty()) {
        val i18n = LocalI18n.current
        // Picks reach onShowHiddenSection through the manager's close-with-value callback, not by
        // being called directly.
        val manager = rememberAnimatedClosableManager<SectionId> { onShowHiddenSection(it) }
        Box(modifier = modifier) {
            TabDropdownAnchor(
                onClick = remember(manager) { { manager.toggle() } }
            )

            withMenuStyle {
                DropdownMenu(
                    expanded = manager.open,
                    onDismissRequest = remember(manager) { { manager.close() } },
                    modifier = Modifier.menu(),
                    offset = TabMenuDefaultOffset,
                    properties = TabMenuProperties
                ) {
                    ScrollableDropdownContent(TabMenuMaxHeight) {
                        hiddenSections.forEach { sectionId ->
                            key(sectionId) {
                                // Uses the localized registry title when there is one, and the raw
                                // id string otherwise.
                                val tabTitle = WidgetSectionEntity.titleFor(sectionId)?.let { title ->
                                    title.localize(i18n)
                                } ?: sectionId.id
                                Item(
                                    item = MenuItem(text = tabTitle),
                                    onClick = remember(manager, sectionId) {
                                        { manager.close(sectionId) }
                                    })
                            }
                        }
                    }

                }
            }
        }
    }
}

/**
 * An add-icon tab that serves as the anchor for the hidden-sections dropdown; clicks are passed
 * straight to onClick.
 */
@Composable
private fun TabDropdownAnchor(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    IconTab(
        icon = GenericImageKeys.add,
        modifier = modifier,
        tint = CrystalPalette.General.tertiaryIcon.current,
        onClicked = onClick
    )
}

/**
 * One tab. It reports its bounds for the scrolling logic, opens a context menu on secondary click,
 * and runs a menu action when its hotkey is pressed. The action context gets this tab's sectionId
 * added, so menu actions and hotkeys apply to this section.
 */
@Composable
private fun SectionTab(
    sectionId: SectionId,
    selected: Boolean,
    scrollState: ScrollState,
    stripOriginX: Int,
    onBoundsChanged: (IntRange?) -> Unit,
    onClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    val actionScope = LocalActionScope.current
    val sectionActionContext = LocalActionContext.current.with(UIDataKeys.sectionId, sectionId)
    val rhizomeContext = LocalRhizomeContext.current
    val directShortcutResolver = LocalDirectShortcutResolver.current

    // The value handed to close is a pending action, and the manager's callback just invokes it.
    // The menu passes the chosen action here instead of running it inline.
    val menuManager = rememberAnimatedClosableManager<() -> Unit> { it() }

    Box {
        TooltipArea(
            tooltipText = TabTooltipText.localize(i18n),
            delayMillis = 1200,
        ) {
            // Runs the tab menu action bound to the pressed hotkey, if any
            val keyEventHandler = remember(
                rhizomeContext,
                sectionActionContext,
                actionScope,
                directShortcutResolver
            ) {
                { event: KeyEvent ->
                    runBlocking(rhizomeContext) {
                        // runBlocking holds the key-event thread until the action lookup and
                        // dispatch finish. The Boolean result tells onKeyEvent whether the event
                        // was consumed, which is true only when an enabled action ran.
                        performSectionTabMenuAction(event, sectionActionContext, actionScope, directShortcutResolver)
                    }
                }
            }

            val onGlobalPositions = remember(scrollState, stripOriginX, onBoundsChanged) {
                { coordinates: LayoutCoordinates ->
                    val currentTabOrigin = scrollState.value + coordinates.positionInRoot().x.roundToInt() - stripOriginX
                    onBoundsChanged(currentTabOrigin..currentTabOrigin + coordinates.size.width)
                }
            }

            val onSecondaryClick = remember(menuManager) { { menuManager.open() } }

            Tab(
                modifier = Modifier
                    .onKeyEvent(keyEventHandler)
                    .onGloballyPositioned(onGlobalPositions)
                    .onSecondaryClick(onSecondaryClick = onSecondaryClick),
                selected = selected,
                onClick = onClick,
            ) { _ ->
                val tabTitle = WidgetSectionEntity.titleFor(sectionId)?.let { title ->
                    title.localize(i18n)
                } ?: sectionId.id
                Text(tabTitle)
            }
        }

        // Sits in the same Box as the tab, so the cursor menu opens over it. Choosing an item
        // closes the menu and passes along the action to run.
        TabContextMenu(
            expanded = menuManager.open,
            sectionId = sectionId,
            onDismissRequest = remember(menuManager) { { menuManager.close() } },
            onHideTabRequest = remember(menuManager) { { onSelected -> menuManager.close(onSelected) } }
        )
    }

    // When the tab leaves composition or its id changes, its bounds are cleared from the row's
    // map.
    DisposableEffect(sectionId) {
        onDispose { onBoundsChanged(null) }
    }
}

/**
 * Builds the tab's context menu from WidgetSectionMenu. It skips missing and hidden actions, and
 * shows each remaining action with its localized name, its enabled state and its first direct
 * hotkey.
 */
@Composable
private fun TabContextMenu(
    expanded: Boolean,
    sectionId: SectionId,
    onDismissRequest: () -> Unit,
    onHideTabRequest: ((() -> Unit) -> Unit),
) {
    val i18n = LocalI18n.current
    val rootActionContext = LocalActionContext.current
    val actionScope = LocalActionScope.current
    val directShortcutResolver = LocalDirectShortcutResolver.current
    withMenuStyle {
        CursorDropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = Modifier.menu()
        ) {
            val menuActionContext = rootActionContext.with(UIDataKeys.sectionId, sectionId)
            // Separators are deferred until the next visible item is drawn. A run of separators
            // collapses into one, and a trailing separator, or one followed only by hidden
            // actions, is dropped.
            var separatorPending = false
            for (item in WidgetSectionMenu.items()) {
                when (item) {
                    is ActionItem.Item -> {
                        val action = ActionEntity.byId(item.actionId)?.action
                        val presentation = action?.present(menuActionContext)
                        // Actions missing from ActionEntity, and actions whose presentation is
                        // Hidden, produce no row and do not use up a pending separator.
                        if (action == null || presentation is ActionPerform.Hidden) continue
                        if (separatorPending) {
                            Item(MenuSeparator(), {})
                            separatorPending = false
                        }
                        // Falls back to the action's default presentation when present(...)
                        // returned null.
                        val presentationData = presentation?.presentation ?: action.defaultPresentation
                        // Only the first resolved hotkey is shown. The action's own shortcuts are
                        // passed as the fallback to the resolver.
                        val directHotkey = directShortcutResolver.allDirectHotkeys(
                            actionId = action.id,
                            fallback = action.shortcuts
                        ).firstOrNull()
                        Item(
                            item = MenuItem(
                                enabled = presentationData.enabled,
                                text = presentationData.name.localize(i18n),
                                content = {
                                    MenuItemWithHotkey(
                                        directHotkey,
                                        content = { Text(presentationData.name.localize(i18n)) })
                                },
                            ),
                            onClick = remember(presentation, onHideTabRequest, actionScope, menuActionContext) {
                                {
                                    // Clicks do nothing unless the presentation is Enabled. An
                                    // enabled action is handed to onHideTabRequest, so it is
                                    // performed through the menu manager's close rather than
                                    // immediately.
                                    if (presentation is ActionPerform.Enabled) {
                                        onHideTabRequest { ActionPerformer.perform(presentation, actionScope, menuActionContext) }
                                    }
                                }
                            })
                    }

                    is ActionItem.Separator -> {
                        separatorPending = true
                    }

                    is ActionItem.Header -> {}
                    is ActionItem.Sub -> {}
                }
            }
        }
    }
}

/**
 * Creates a manager bound to this composition's coroutine scope. It is recreated whenever the
 * scope or the onCloseWith instance changes, so the callback should stay stable across
 * recompositions.
 */
@Composable
private fun <T> rememberAnimatedClosableManager(onCloseWith: (T) -> Unit): AnimatedClosableManager<T> {
    val coroutineScope = rememberCoroutineScope()
    return remember(coroutineScope, onCloseWith) {
        AnimatedClosableManager(coroutineScope, onCloseWith)
    }
}

/**
 * Gives a dropdown the menu style's border and background in its dropdown shape, plus the menu's
 * inner padding. It only reads composition locals, hence ReadOnlyComposable.
 */
@Composable
@ReadOnlyComposable
private fun Modifier.menu() = LocalMenuStyle.current.let { menuStyle ->
    this
        .border(1.dp, menuStyle.borderColor.current, menuStyle.dropdownShape)
        .background(menuStyle.backgroundColor.current, menuStyle.dropdownShape)
        .padding(TabMenuContentPadding)
}

/**
 * Wraps menu content with the menu style's content color and the dropdown elevation overlay. Both
 * tab menus build their DropdownMenu or CursorDropdownMenu inside this.
 */
@Composable
private fun withMenuStyle(content: @Composable () -> Unit) = LocalMenuStyle.current.let { menuStyle ->
    WithContentColor(
        menuStyle.contentColor,
        LocalElevationOverlay provides DropdownElevationOverlay
    ) { content() }
}

/**
 * Scans the section menu in order for an item action with a hotkey matching the event. The first
 * match whose presentation is Enabled is performed, and the function returns true. Matches that
 * are not enabled are skipped and the scan goes on. The function returns false when nothing ran,
 * leaving the key event unconsumed.
 */
private fun performSectionTabMenuAction(
    event: KeyEvent,
    actionContext: ActionContext,
    actionScope: CoroutineScope,
    directShortcutResolver: DirectShortcutResolver,
): Boolean {
    for (item in WidgetSectionMenu.items()) {
        if (item is ActionItem.Item) {
            val action = ActionEntity.byId(item.actionId)?.action ?: continue
            if (directShortcutResolver.allDirectHotkeys(
                    actionId = action.id,
                    fallback = action.shortcuts
                ).any { hotkey ->
                    event.matches(hotkey)
                }
            ) {
                val present = action.present(actionContext)
                if (present is ActionPerform.Enabled) {
                    ActionPerformer.perform(present, actionScope, actionContext)
                    return true
                }
            }
        }
    }
    return false
}

/**
 * The hidden-sections dropdown opens slightly below its anchor. The values are in design units.
 */
private val TabMenuDefaultOffset = DpOffset(0.unit, 0.5.unit)
/**
 * The menu takes focus and closes on back press or on a click outside it.
 */
private val TabMenuProperties = PopupProperties(focusable = true, dismissOnBackPress = true, dismissOnClickOutside = true)
/**
 * Caps the hidden-sections list height; ScrollableDropdownContent scrolls anything longer.
 */
private val TabMenuMaxHeight = 500.dp
private val TabMenuContentPadding = PaddingValues(1.25.unit, 0.25.unit)
/**
 * A short ease-in-out animation for scrolling a tab into view.
 */
private val TabScrollAnimation = tween<Float>(durationMillis = 120, easing = EaseInOut)
/**
 * The tooltip wording depends on the platform: macOS users see "secondary click", others
 * "right-click".
 */
private val TabTooltipText = if (Os.isMac()) trl("Secondary click to hide") else trl("Right-click to hide")
