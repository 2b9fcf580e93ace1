/*
 * Renders items in a scrollable lazy column and lets the Up, Down, Home, End, Page Up and Page
 * Down keys move keyboard focus between the focusable items. ListWithCollapsibleSections builds
 * the column, gives each focusable item key a FocusRequester and records which index holds focus.
 * ListNavigation reads that index and registers one shortcut handler per key. Each handler asks a
 * selector function for a target, and focusItem then scrolls the target into view on a coroutine
 * before requesting focus. The focused index, the requester map and the measured viewport height
 * and visible-item count are the shared state linking these steps.
 */
package com.jetbrains.toolbox.ui.components.list

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager

import com.jetbrains.toolbox.ui.input.LocalTextInputFocus
import com.jetbrains.toolbox.ui.input.TextInputFocusTracker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tinylog.kotlin.Logger
import org.jetbrains.crystal.traversal.ensureKeyboardInputMode
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.hotkeys.ShortcutSubscriptionScope
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.DefaultScrollablePadding as defaultScrollablePadding
import org.jetbrains.crystal.layout.DefaultScrollbarPadding as defaultScrollbarPadding

/**
 * Vertically scrolling list of [ListItem]s with keyboard navigation. Items with [ListItem.isHeader] are shown
 * as section headers.
 *
 * @param list list of [ListItem]s which should be shown in this list component
 * @param lazyListState a [LazyListState] used for all operations with elements (scroll to an item and so on)
 * @param scrollableColumnPadding optional paddings for the scrollable container with all list items
 * @param scrollbarPadding optional paddings for the scrollbar
 * @param useStickyHeaders whether header items stay pinned to the top while their section is scrolled
 */
@Composable
fun ListWithCollapsibleSections(
    list: List<ListItem>,
    lazyListState: LazyListState = rememberLazyListState(),
    scrollableColumnPadding: PaddingValues = defaultScrollablePadding,
    scrollbarPadding: PaddingValues = defaultScrollbarPadding,
    useStickyHeaders: Boolean = false
) {
    // Index of the item that is focused or contains focus, -1 when none; each item's
    // onFocusChanged writes it, and ListNavigation reads it.
    val focusedItemIndex = remember {
        mutableStateOf(-1)
    }
    // Kept across recompositions so an item with the same key keeps the same requester; focusItem
    // looks requesters up by item key.
    val focusRequesters = remember {
        mutableMapOf<String, FocusRequester>()
    }

    VerticalScrollable(
        scrollbarAdapter = rememberScrollbarAdapter(lazyListState),
        modifier = Modifier.fillMaxSize(),
        scrollbarPadding = scrollbarPadding
    ) {
        LazyColumn(
            modifier = Modifier.focusGroup().fillMaxSize(),
            state = lazyListState,
            contentPadding = scrollableColumnPadding
        ) {
            for((index, item)in list.withIndex()){
                // Non-focusable items get no requester, so focusItem can scroll to them but never
                // requests focus for them.
                val focusRequester =  if (item.isFocusable) focusRequesters.getOrPut(item.key) { FocusRequester() } else null
                // The requester is attached only when one exists, while focus tracking is attached
                // to every item.
                val modifier = Modifier
                    .run { focusRequester?.let { focusRequester(it) } ?: this }
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused || focusState.hasFocus) {
                            // hasFocus also covers a focused child inside the item, so focus on a
                            // control within a row still marks that row's index.
                            focusedItemIndex.value = index
                        } else {
                            // Clears only when this item is the recorded one, so a blur that
                            // arrives after another item's focus event cannot wipe the newer
                            // index.
                            if (focusedItemIndex.value == index)
                                focusedItemIndex.value = -1
                        }
                    }
                // Headers are pinned only when useStickyHeaders is set; otherwise they are plain
                // items with the same key and modifier.
                if (item.isHeader && useStickyHeaders) {
                    stickyHeader(key = item.key) {
                        item.content(modifier)
                    }
                } else {
                    item(key = item.key) {
                        item.content(modifier)
                    }
                }
            }
        }
    }

    // Passes the plain value, so each focus change recomposes ListNavigation, which forwards it to
    // the handlers through rememberUpdatedState.
    ListNavigation(list, lazyListState, focusedItemIndex.value, focusRequesters)
}

/**
 * Registers the keyboard shortcuts for the list and keeps the viewport height and visible-item
 * count up to date from the list's layout info.
 */
@Composable
fun ListNavigation(
    list: List<ListItem>,
    lazyListState: LazyListState,
    focusedItemIndex: Int,
    focusRequesters: Map<String, FocusRequester>
) {
    val focusManager = LocalFocusManager.current
    val inputModeManager = LocalInputModeManager.current
    val textInputFocus = LocalTextInputFocus.current
    val scope = rememberCoroutineScope()

    // Number of laid-out items, used as the page size for Page Up and Page Down.
    val visibleItemsCount = remember {
        mutableStateOf(0)
    }

    // Viewport height in pixels, used by focusItem to centre a target that is not laid out.
    val viewportHeight = remember {
        mutableStateOf(0)
    }

    // The subscription is keyed on Unit, so the handlers are built once; reading these State
    // holders lets them see the latest list and focused index instead of the values from the first
    // composition.
    val currentList = rememberUpdatedState(list)
    val currentFocusedIndex = rememberUpdatedState(focusedItemIndex)

    DisposableShortcutSubscription(Unit) {
        addNavigationShortcut(
            currentFocusedIndex = currentFocusedIndex,
            textInputFocus = textInputFocus,
            scope = scope,
            currentList = currentList,
            lazyListState = lazyListState,
            focusRequesters = focusRequesters,
            viewportHeight = viewportHeight,
            inputModeManager = inputModeManager,
            key = Key.DirectionUp,
            onNoTarget = {
                if (currentFocusedIndex.value >= 0) {
                    // With no item above, Up clears focus and consumes the key only when an item
                    // was focused; otherwise it reports the key as unhandled.
                    focusManager.clearFocus()
                    true
                } else false
            },
            getNextFocusableItem = ::getPreviousFocusableItem
        )

        // Down uses the default onNoTarget, which consumes the key whenever an item is focused,
        // even though focus does not move.
        addNavigationShortcut(
            currentFocusedIndex = currentFocusedIndex,
            textInputFocus = textInputFocus,
            scope = scope,
            currentList = currentList,
            lazyListState = lazyListState,
            focusRequesters = focusRequesters,
            viewportHeight = viewportHeight,
            inputModeManager = inputModeManager,
            key = Key.DirectionDown,
            getNextFocusableItem = ::getNextFocusableItem
        )

        // Home ignores the current focus and passes -1, a position before the first index.
        addNavigationShortcut(
            currentFocusedIndex = currentFocusedIndex,
            textInputFocus = textInputFocus,
            scope = scope,
            currentList = currentList,
            lazyListState = lazyListState,
            focusRequesters = focusRequesters,
            viewportHeight = viewportHeight,
            inputModeManager = inputModeManager,
            key = Key.MoveHome,
            getNextFocusableItem = { list, _ -> getNextFocusableItem(list, -1) }
        )

        // End ignores the current focus and passes list.size, a position past the last index.
        addNavigationShortcut(
            currentFocusedIndex = currentFocusedIndex,
            textInputFocus = textInputFocus,
            scope = scope,
            currentList = currentList,
            lazyListState = lazyListState,
            focusRequesters = focusRequesters,
            viewportHeight = viewportHeight,
            inputModeManager = inputModeManager,
            key = Key.MoveEnd,
            getNextFocusableItem = { list, _ -> getPreviousFocusableItem(list, list.size) }
        )

        // Example: focused index 12 with 5 visible items gives startFrom 7, so the backward search
        // is passed 8; if it yields nothing, the Home search is used. With no focus (-1), the
        // value is coerced to 0.
        addNavigationShortcut(
            currentFocusedIndex = currentFocusedIndex,
            textInputFocus = textInputFocus,
            scope = scope,
            currentList = currentList,
            lazyListState = lazyListState,
            focusRequesters = focusRequesters,
            viewportHeight = viewportHeight,
            inputModeManager = inputModeManager,
            key = Key.PageUp,
            getNextFocusableItem = { list, index ->
                val startFrom = (index - visibleItemsCount.value).coerceAtLeast(0)
                getPreviousFocusableItem(list, startFrom + 1) ?: getNextFocusableItem(list, -1)
            }
        )

        // Example: focused index 2 with 5 visible items and lastIndex 20 gives startFrom 7, so the
        // forward search is passed 6; near the end, startFrom is capped at lastIndex. If nothing
        // is found, the End search is used.
        addNavigationShortcut(
            currentFocusedIndex = currentFocusedIndex,
            textInputFocus = textInputFocus,
            scope = scope,
            currentList = currentList,
            lazyListState = lazyListState,
            focusRequesters = focusRequesters,
            viewportHeight = viewportHeight,
            inputModeManager = inputModeManager,
            key = Key.PageDown,
            getNextFocusableItem = { list, index ->
                val startFrom = (index + visibleItemsCount.value).coerceAtMost(list.lastIndex)
                getNextFocusableItem(list, startFrom - 1) ?: getPreviousFocusableItem(list, list.size)
            }
        )
    }

    // snapshotFlow emits again whenever the viewport height read from layout info changes; the
    // effect restarts if a different lazyListState is passed.
    LaunchedEffect(lazyListState) {
        snapshotFlow {
            lazyListState.layoutInfo.viewportSize.height
        }.collect {
            viewportHeight.value = it
        }
    }

    // visibleItemsInfo includes partly visible items, so this count can exceed the number of fully
    // visible rows.
    LaunchedEffect(lazyListState) {
        snapshotFlow {
            lazyListState.layoutInfo.visibleItemsInfo
        }.collect {
            visibleItemsCount.value = it.size
        }
    }
}

/**
 * Registers a handler for one key that, unless a text input claims the key, picks a target with
 * getNextFocusableItem and focuses it. When there is no target, the result of onNoTarget decides
 * whether the key counts as handled.
 */
private fun ShortcutSubscriptionScope.addNavigationShortcut(
    currentFocusedIndex: State<Int>,
    textInputFocus: TextInputFocusTracker,
    scope: CoroutineScope,
    currentList: State<List<ListItem>>,
    lazyListState: LazyListState,
    focusRequesters: Map<String, FocusRequester>,
    viewportHeight: MutableState<Int>,
    inputModeManager: InputModeManager,
    key: Key,
    onNoTarget: () -> Boolean = { currentFocusedIndex.value >= 0 },
    getNextFocusableItem: (List<ListItem>, Int) -> Pair<Int, ListItem>?,
) {
    addShortcutHandler(key, true) {
        // A focused text input that claims the key keeps it, for example so arrow keys can move a
        // caret.
        if (textInputFocus.claimsKey(key)) {
            false
        } else {
            // The selector receives the latest list and the focused index, which is -1 when no
            // item is focused.
            val target = getNextFocusableItem(currentList.value, currentFocusedIndex.value)
            if (target == null) {
                onNoTarget()
            } else {
                focusItem(
                    scope = scope,
                    lazyListState = lazyListState,
                    focusRequesters = focusRequesters,
                    viewportHeight = viewportHeight,
                    inputModeManager = inputModeManager,
                    index = target.first,
                    item = target.second
                )
                // Reported as handled at once, although the scroll and the focus request run later
                // on the coroutine.
                true
            }
        }
    }
}


/**
 * Scrolls the item at index into view and then requests focus through its requester, all in a
 * coroutine on the given scope.
 */
private fun focusItem(
    scope: CoroutineScope,
    lazyListState: LazyListState,
    focusRequesters: Map<String, FocusRequester>,
    viewportHeight: MutableState<Int>,
    inputModeManager: InputModeManager,
    index: Int,
    item: ListItem
) {
    scope.launch {
        val layoutInfo = lazyListState.layoutInfo
        // Matches by list index among the laid-out items; offsets are relative to the viewport
        // start.
        val firstVisible = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index}

        // Example: with a 600 px viewport, scrollToItem gets offset -300, which places the item's
        // start roughly mid-view.
        if (firstVisible == null) {
            // the item is not even composed, try to bring it into the visible area by placing it in the center of the view
            lazyListState.scrollToItem(index, -viewportHeight.value/2)
        } else {
            // the item is only partly visible, scroll it fully into the view
            if (firstVisible.offset < layoutInfo.viewportStartOffset) {
                // Example: offset -40 with viewport start 0 gives scrollBy(-40), scrolling up
                // until the item's top edge is visible.
                lazyListState.scrollBy((firstVisible.offset - layoutInfo.viewportStartOffset).toFloat())
            } else if (firstVisible.offset + firstVisible.size > layoutInfo.viewportEndOffset) {
                // Example: offset 560 and size 80 with viewport end 600 give scrollBy(40),
                // scrolling down until the bottom edge is visible.
                lazyListState.scrollBy((firstVisible.offset + firstVisible.size - layoutInfo.viewportEndOffset).toFloat())
            }
        }

        // Runs after the scroll has been applied, so the item is laid out when focus is requested.
        focusRequesters[item.key]?.let {
            inputModeManager.ensureKeyboardInputMode()
            // A failed focus request is logged at debug level and does not escape the coroutine.
            try {
                it.requestFocus()
            } catch (t: Exception) {
                // The debug log call runs on the IO dispatcher instead of the coroutine's own
                // context.
                withContext(Dispatchers.IO) {
                    Logger.debug(t)
                }
            }
        }
    }
}
