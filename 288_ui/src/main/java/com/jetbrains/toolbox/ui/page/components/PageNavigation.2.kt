/*
 * Turns a page's declared navigation sections into keyboard focus handling. rememberPageNavigation
 * collects sections from a builder into a PageNavigation around a remembered FocusNavigationState.
 * rememberPageNavigationBinding then gives that shared state its section elements, a column count
 * and a focus strategy, and returns a focus-group modifier. The modifier's key handler maps keys
 * to directions and calls state.move. The strategy makes the target visible before focusing it:
 * composed targets are brought into view, while virtualized ones are scrolled to by their index in
 * a flat key order and awaited until visible.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalInputModeManager

import com.jetbrains.toolbox.ui.navigation.FocusNavigationState
import com.jetbrains.toolbox.ui.navigation.NavigableElement
import com.jetbrains.toolbox.ui.navigation.NavigationDirection

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import org.jetbrains.crystal.traversal.ensureKeyboardInputMode
import org.tinylog.kotlin.Logger

/**
 * Builds the page's navigation sections with [block] around a focus state that is
 * remembered across recompositions.
 */
@Composable
fun rememberPageNavigation(block: PageNavigationBuilder.() -> Unit): PageNavigation {
    val state = remember { FocusNavigationState() }
    // The builder is created anew on every composition, so sections always reflect the current
    // block; only the focus state survives recomposition.
    val builder = PageNavigationBuilder()
    builder.block()
    return PageNavigation(state, builder.sections.toList())
}

/**
 * Remembers one page's keyboard-navigation binding, or returns null when there is no [navigation].
 *
 * The returned modifier forms a focus group and, while focus is inside it, moves focus
 * with the arrow, paging, Home and End keys.
 */
@Composable
fun rememberPageNavigationBinding(
    navigation: PageNavigation?,
    hasHeader: Boolean,
    sectionsShareOneGrid: Boolean,
    reveal: TargetReveal,
): PageNavigationBinding? {
    if (navigation == null) return null

    val state = navigation.state
    val scope = rememberCoroutineScope()
    val inputModeManager = LocalInputModeManager.current

    // Recomputed only when the sections list is unequal to the previous one; each item key is
    // paired with the focus requester the state holds for it.
    val sections = remember(navigation.sections) {
        navigation.sections.map { section ->
            section.key to section.itemKeys.map { NavigableElement(it, state.focusRequesterFor(it)) }
        }
    }

    // Flat order of every focusable key on the page, as laid out by a virtualized list.
    val itemOrder = remember(navigation.sections, hasHeader) {
        buildList<Any> {
            // Entries exist only to keep indices aligned with the list's items. For example, with
            // a page header and one headed section A holding a1 and a2, the order is page-header,
            // A, a1, a2, so a2 scrolls to index 3.
            if (hasHeader) add("page-header")
            navigation.sections.forEach { section ->
                if (section.hasHeader) add(section.key)
                addAll(section.itemKeys)
            }
        }
    }

    if (sectionsShareOneGrid) {
        // Only the first section may lack a header. With three sections where the second is
        // headerless, this counts 1 and only logs; layout is left unchanged.
        val misplaced = navigation.sections.drop(1).count { !it.hasHeader }
        if (misplaced > 0) {
            Logger.warn {
                "PageNavigation: a headerless items(...) block in a grid is only layout-correct as the first block; found " +
                    "$misplaced misplaced of ${navigation.sections.size} sections. Arrow Up/Down may desync. " +
                    "Use section(key, \u2026) with a full-span header for mid-grid boundaries."
            }
        }
    }

    DisposableEffect(sections) {
        // The dispose block is empty, so the state keeps the last sections it was given.
        state.replaceSections(sections)
        onDispose { }
    }

    // The long-lived strategy and column lambda read the latest reveal through this state without
    // being re-registered.
    val currentReveal by rememberUpdatedState(reveal)
    val virtualized = reveal is TargetReveal.Virtualized
    SideEffect {
        // Unattached targets are skipped only for composed reveals; virtualized targets can still
        // be reached by scrolling.
        state.skipsUnattachedTargets = !virtualized
        // Missing columns, or counts below 1, become 1; for example, a columns result of 0 yields
        // 1.
        state.virtualizedColumns = {
            (currentReveal as? TargetReveal.Virtualized)?.columns?.invoke()?.coerceAtLeast(1) ?: 1
        }
    }

    DisposableEffect(state, itemOrder) {
        // Re-registered whenever itemOrder changes, so indexOf always searches the current order.
        state.setFocusStrategy { key, _ ->
            scope.launch {
                // Keyboard input mode is set before any focus request.
                ensureKeyboardInputMode(inputModeManager)
                when (val target = currentReveal) {
                    is TargetReveal.Composed -> {
                        target.bringIntoView(key)
                        state.focusRequesterFor(key).requestFocus()
                    }

                    is TargetReveal.Virtualized -> {
                        // Scroll an off-screen target into view and wait until it is composed before focusing it.
                        if (target.visibleKeys().none { it == key }) {
                            // A key absent from the order gives -1; no scroll happens and focus is
                            // requested directly.
                            val itemIndex = itemOrder.indexOf(key)
                            if (itemIndex >= 0) {
                                target.scrollToItem(itemIndex)
                                // Suspends until a snapshot shows the key as visible; if it never
                                // appears, the coroutine waits until the scope is cancelled.
                                snapshotFlow { target.visibleKeys().any { it == key } }
                                    .first { isVisible -> isVisible }
                            }
                        }
                        state.focusRequesterFor(key).requestFocus()
                    }
                }
            }
        }
        onDispose {
        }
    }

    // Key handling is limited to times when focus is inside this group or its descendants.
    var hasFocusInPage by remember { mutableStateOf(false) }
    val modifier = Modifier
        .focusGroup()
        .onFocusChanged { hasFocusInPage = it.hasFocus }
        .onPreviewKeyEvent { event ->
            if (hasFocusInPage && event.type == KeyEventType.KeyDown) {
                // Without a focused element the event is not consumed, so default key handling
                // still runs.
                if (state.focusedElementKey == null) return@onPreviewKeyEvent false
                val direction = event.toNavigationDirection()
                    ?: return@onPreviewKeyEvent false
                // The result of move is used as the consumed flag.
                state.move(direction)
            } else {
                false
            }
        }

    return PageNavigationBinding(state = state, modifier = modifier)
}

/**
 * Any other key maps to null, which leaves the event unconsumed.
 */
private fun KeyEvent.toNavigationDirection(): NavigationDirection? = when (key) {
    Key.DirectionUp -> NavigationDirection.Up
    Key.DirectionDown -> NavigationDirection.Down
    Key.DirectionLeft -> NavigationDirection.Left
    Key.DirectionRight -> NavigationDirection.Right
    Key.PageUp -> NavigationDirection.PageUp
    Key.PageDown -> NavigationDirection.PageDown
    Key.MoveHome -> NavigationDirection.Home
    Key.MoveEnd -> NavigationDirection.End
    else -> null
}
