package com.jetbrains.toolbox.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalInputModeManager
import kotlin.math.roundToInt
import org.jetbrains.crystal.traversal.ensureKeyboardInputMode
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription

private val DefaultNavigationLayout = NavigationLayout(DefaultNavigationLayoutKey, 1)

/**
 * Last row index in [section].
 */
private fun getLastRow(section: NavigableSection): Int =
    (section.keys.size - 1) / section.columns

/**
 * Maps [column] from a source section with [sourceColumns] columns to a target
 * section with [targetColumns] columns, so columns roughly line up vertically
 * even when the sections use different grid layouts.
 */
private fun mapColumn(column: Int, sourceColumns: Int, targetColumns: Int): Int {
    // A single-column side has only column 0. This early return also keeps the division below from
    // dividing by zero.
    if (sourceColumns <= 1 || targetColumns <= 1) {
        return 0
    }

    // Columns are spread end to end. Column 2 of 3 maps to column 4 of 5 (2 * 4 / 2), and column 1
    // of 4 maps to column 1 of 3 (0.67 rounds up).
    val scaled = column.toFloat() * (targetColumns - 1) / (sourceColumns - 1)
    return scaled.roundToInt().coerceIn(0, targetColumns - 1)
}

/**
 * Key at [row] of [section] after mapping [sourceColumn] from [sourceColumns].
 * The index is clamped to the last key so an empty trailing cell of a ragged
 * grid still resolves to the section's last key.
 */
private fun keyAt(section: NavigableSection, row: Int, sourceColumn: Int, sourceColumns: Int): Any {
    val column = mapColumn(sourceColumn, sourceColumns, section.columns)
    // With 7 keys in 3 columns, row 2 column 2 is index 8, which clamps to key 6.
    return section.keys[(row * section.columns + column).coerceAtMost(section.keys.size - 1)]
}

/**
 * (sectionIndex, indexInSection) of [key] across [sections], or null.
 */
private fun positionOf(sections: List<NavigableSection>, key: Any): Pair<Int, Int>? {
    for ((sectionIndex, section) in sections.withIndex()) {
        val itemIndex = section.keys.indexOf(key)
        if (itemIndex >= 0) {
            return sectionIndex to itemIndex
        }
    }
    return null
}

/**
 * Moves one row up or down within the section of [focused], or into the
 * neighbouring section's closest column when the step leaves this one.
 */
private fun moveOneRow(
    sections: List<NavigableSection>,
    focused: Any,
    down: Boolean
): Any? {
    val (sectionIndex, itemIndex) = positionOf(sections, focused) ?: return null
    val current = sections[sectionIndex]
    val column = itemIndex % current.columns
    if (down) {
        // This is the start of the row below. With 5 keys in 3 columns, key 2 is in row 0 and the
        // next row starts at 3, which exists, so key 2 moves down to index 5, clamped to key 4.
        val nextRowStart = itemIndex - column + current.columns
        return if (nextRowStart < current.keys.size) {
            // The next row exists; clamp to its last key when it is shorter
            current.keys[(itemIndex + current.columns).coerceAtMost(current.keys.size - 1)]
        } else {
            sections.getOrNull(sectionIndex + 1)?.let { next ->
                keyAt(next, 0, column, current.columns)
            }
        }
    }

    // Every row above the focused one is full, so this index needs no clamping.
    val previous = itemIndex - current.columns
    return if (previous >= 0) {
        current.keys[previous]
    } else {
        sections.getOrNull(sectionIndex - 1)?.let { previousSection ->
            keyAt(previousSection, getLastRow(previousSection), column, current.columns)
        }
    }
}

/**
 * Moves [count] rows up or down from [focused], stopping at the first or last key.
 */
private fun moveRows(
    sections: List<NavigableSection>,
    focused: Any,
    down: Boolean,
    count: Int
): Any {
    var key = focused
    repeat(count) {
        // When a step runs past the first or last row, the move ends on the very first or last
        // key. The list is never empty here because navigate filters out empty sections and
        // returns early when no keys remain.
        key = moveOneRow(sections, key, down) ?: return if (down) {
            sections.last().keys.last()
        } else {
            sections.first().keys.first()
        }
    }
    return key
}

/**
 * Resolves the key to focus after moving in [direction] from [focused]
 * across all [sections]. Returns null when there is no neighbor in that direction
 * (e.g. on the far left/right, or past the very first/last row).
 */
fun navigate(
    sections: List<NavigableSection>,
    focused: Any?,
    direction: NavigationDirection
): Any? {
    // Empty sections are dropped so that every section the row helpers reach has a first key, a
    // last key and a valid clamped index.
    val navigable = sections.filter { it.keys.isNotEmpty() }
    val flat = navigable.flatMap { it.keys }
    if (flat.isEmpty()) return null

    if (focused == null) {
        // Nothing focused yet: backward moves start from the last key, all others from the first
        return when (direction) {
            NavigationDirection.Up, NavigationDirection.PageUp, NavigationDirection.End -> flat.last()
            NavigationDirection.Right, NavigationDirection.Left,
            NavigationDirection.Down, NavigationDirection.PageDown, NavigationDirection.Home -> flat.first()
        }
    }

    // A focused key that is no longer registered restarts at the first key instead of returning
    // null.
    val (sectionIndex, itemIndex) = positionOf(navigable, focused) ?: return flat.first()
    val keys = navigable[sectionIndex].keys
    val columns = navigable[sectionIndex].columns
    val size = keys.size
    val col = itemIndex % columns

    return when (direction) {
        // Left and Right never leave the focused section and never wrap to another row.
        NavigationDirection.Left -> if (col > 0) keys[itemIndex - 1] else null
        // The size check stops Right at the end of a ragged last row.
        NavigationDirection.Right -> if (col < columns - 1 && itemIndex + 1 < size) keys[itemIndex + 1] else null
        NavigationDirection.Up -> moveOneRow(navigable, focused, false)
        NavigationDirection.Down -> moveOneRow(navigable, focused, true)
        NavigationDirection.Home -> flat.first()
        NavigationDirection.End -> flat.last()
        // Page moves step six rows one at a time, so they cross section borders the same way
        // single moves do.
        NavigationDirection.PageUp -> moveRows(navigable, focused, false, 6)
        NavigationDirection.PageDown -> moveRows(navigable, focused, true, 6)
    }
}

/**
 * Shared [FocusNavigationState] provided by [FocusNavigationHost]; null outside a host.
 */
val LocalFocusNavigation: ProvidableCompositionLocal<FocusNavigationState?> =
    staticCompositionLocalOf<FocusNavigationState?> { null }

/**
 * The grid layout used by navigation targets in the current composition subtree.
 */
val LocalNavigationLayout: ProvidableCompositionLocal<NavigationLayout> =
    compositionLocalOf { DefaultNavigationLayout }

/**
 * Adds arrow-key focus navigation to the element identified by [key].
 */
@Composable
fun FocusNavigationState.navigationTarget(key: Any): Modifier {
    val layout = LocalNavigationLayout.current
    // A target counts as focused when it or any of its descendants holds focus.
    return Modifier
        .then(NavigationTargetAttachElement(this, key, layout))
        .bringIntoViewRequester(bringIntoViewRequesterFor(key))
        .focusRequester(focusRequesterFor(key))
        .onFocusChanged { focusState ->
            updateTargetFocus(key, focusState.isFocused || focusState.hasFocus)
        }
}

/**
 * Registers this section with the shared [FocusNavigationState] provided by
 * [FocusNavigationHost] after every successful composition, and unregisters it
 * when the section leaves the composition or the state or [sectionKey] changes.
 */
@Composable
fun RegisterSectionNavigation(
    sectionKey: Any,
    elements: List<NavigableElement>
) {
    val state = LocalFocusNavigation.current
    // Remove this section when it leaves composition or its keys change.
    DisposableEffect(state, sectionKey) {
        // Disposal uses the previous state and key, so changing sectionKey removes the entry for
        // the old key.
        onDispose { state?.unregister(sectionKey) }
    }

    // Mirror this composition's live elements into the shared registry.
    SideEffect {
        // This runs after every successful composition, so the registry holds this key's latest
        // element list.
        state?.register(sectionKey, elements)
    }
}

@Composable
fun FocusNavigationHost(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val state = remember { FocusNavigationState() }
    CompositionLocalProvider(LocalFocusNavigation provides state) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
    // It receives the state directly, so it shares the same instance even though it sits outside
    // the provider.
    GlobalFocusNavigation(state)
}

/**
 * Subscribes keyboard shortcuts that move focus in [state]: arrow Up/Down,
 * PageUp/PageDown, Home and End.
 */
@Composable
private fun GlobalFocusNavigation(state: FocusNavigationState) {
    val inputModeManager = LocalInputModeManager.current
    // The subscription is rebuilt whenever the element set or the focused key changes. Unit is
    // passed when nothing is focused.
    DisposableShortcutSubscription(state.allElements, state.focusedElementKey ?: Unit) {
        addShortcut(Key.DirectionDown, true) {
            globalFocusNavigationMove(state, inputModeManager, NavigationDirection.Down)
        }
        addShortcut(Key.DirectionUp, true) {
            globalFocusNavigationMove(state, inputModeManager, NavigationDirection.Up)
        }
        addShortcut(Key.PageDown, true) {
            globalFocusNavigationMove(state, inputModeManager, NavigationDirection.PageDown)
        }
        addShortcut(Key.PageUp, true) {
            globalFocusNavigationMove(state, inputModeManager, NavigationDirection.PageUp)
        }
        addShortcut(Key.MoveHome, true) {
            globalFocusNavigationMove(state, inputModeManager, NavigationDirection.Home)
        }
        addShortcut(Key.MoveEnd, true) {
            globalFocusNavigationMove(state, inputModeManager, NavigationDirection.End)
        }
    }
}

/**
 * Shortcut-dispatch wrapper around [FocusNavigationState.move]: enters keyboard
 * input mode before moving. No-op when no elements are registered.
 */
private fun globalFocusNavigationMove(
    state: FocusNavigationState,
    inputModeManager: InputModeManager,
    direction: NavigationDirection
) {
    if (state.allElements.isEmpty()) {
        return
    }
    inputModeManager.ensureKeyboardInputMode()
    state.move(direction)
}
