/*
 * Renders a list of items in a lazy column with a scrollbar and adds keyboard navigation between
 * the items that can take focus. Each item's modifier reports focus changes back into the shared
 * focusedItemIndex, and focusable items get a FocusRequester cached by item key. ListNavigation
 * receives that index and map, registers key shortcuts that pick a target item, scrolls it into
 * view and then requests focus on it. Viewport height and visible item count are collected from
 * the list layout and used for centering and paging.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager

import com.jetbrains.toolbox.ui.input.LocalTextInputFocus
import com.jetbrains.toolbox.ui.navigation.scrollDeltaToReveal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.crystal.traversal.ensureKeyboardInputMode
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.hotkeys.ShortcutSubscriptionScope
import org.jetbrains.crystal.layout.DefaultScrollablePadding as defaultScrollablePadding
import org.jetbrains.crystal.layout.DefaultScrollbarPadding as defaultScrollbarPadding
import org.jetbrains.crystal.layout.VerticalScrollable

/**
 * Scrollable list of [ListItem]s with optional sticky headers.
 *
 * Focusable items get a [FocusRequester], and keyboard navigation (Up/Down, Home/End, Page Up/Page Down) moves focus
 * between them, scrolling the list so the focused item is revealed.
 */
@Composable
fun ListWithCollapsibleSections(
    list: List<ListItem>,
    lazyListState: LazyListState = rememberLazyListState(),
    scrollableColumnPadding: PaddingValues = defaultScrollablePadding,
    scrollbarPadding: PaddingValues = defaultScrollbarPadding,
    useStickyHeaders: Boolean = false
) {
    // Holds a position in list, not a key; -1 means no item currently has focus.
    var focusedItemIndex by remember { mutableStateOf(-1) }
    // Cached by item key across recompositions, so an item keeps the same requester when its
    // position in the list changes.
    val focusRequesters = remember { mutableMapOf<String, FocusRequester>() }

    VerticalScrollable(
        state = rememberScrollbarAdapter(lazyListState),
        modifier = Modifier.fillMaxSize(),
        scrollbarPadding = scrollbarPadding,
        content = {
            LazyColumn(
                modifier = Modifier.focusGroup().fillMaxSize(),
                state = lazyListState,
                contentPadding = scrollableColumnPadding
            ) {
                list.forEachIndexed { index, item ->
                    val itemFocusRequester = if (item.isFocusable) {
                        focusRequesters.getOrPut(item.key) { FocusRequester() }
                    } else {
                        null
                    }
                    val itemModifier = Modifier
                        .then(
                            if (itemFocusRequester != null) Modifier.focusRequester(itemFocusRequester) else Modifier
                        )
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused || focusState.hasFocus) {
                                // hasFocus also counts focus held by a child, so an item whose
                                // inner control is focused still counts as the focused item.
                                focusedItemIndex = index
                            } else if (focusedItemIndex == index) {
                                // Cleared only when this item is the one recorded, so a late
                                // loss-of-focus event from the old item cannot wipe the index a
                                // newly focused item just set.
                                focusedItemIndex = -1
                            }
                        }

                    // Headers are pinned only when both the item is a header and sticky headers
                    // are enabled; otherwise headers are ordinary items.
                    if (item.isHeader && useStickyHeaders) {
                        stickyHeader(key = item.key) {
                            item.content(itemModifier)
                        }
                    } else if (item.isHeader) {
                        item(key = item.key) {
                            item.content(itemModifier)
                        }
                    } else {
                        item(key = item.key) {
                            item.content(itemModifier)
                        }
                    }
                }
            }
        }
    )

    ListNavigation(
        lazyListState = lazyListState,
        list = list,
        focusedItemIndex = focusedItemIndex,
        focusRequesters = focusRequesters
    )
}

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

    var visibleItemsCount by remember { mutableStateOf(0) }
    var viewportHeight by remember { mutableStateOf(0) }

    // The shortcut handlers are registered once, so they read the latest list and focused index
    // through these holders rather than the values captured at registration.
    val currentList = rememberUpdatedState(list)
    val currentFocusedItemIndex = rememberUpdatedState(focusedItemIndex)

    // stepForward is null for long jumps and true or false for a single step down or up; it
    // selects how the list scrolls when the target is not laid out yet.
    fun focusItem(index: Int, item: ListItem, stepForward: Boolean?) {
        scope.launch {
            val info = lazyListState.layoutInfo
            val target = info.visibleItemsInfo.firstOrNull { it.index == index }

            if (target != null) {
                // An item is only in visibleItemsInfo once it is laid out, so its offset and size
                // can be measured; the list scrolls only when the returned delta is nonzero.
                val delta = scrollDeltaToReveal(
                    info.viewportStartOffset,
                    info.viewportEndOffset - info.viewportStartOffset,
                    target.offset,
                    target.size,
                    stepForward
                )
                if (delta != 0f) {
                    lazyListState.scrollBy(delta)
                }
            } else if (stepForward == null) {
                // Long-distance moves (Home/End/Page Up/Page Down) jump straight to the target, centered.
                lazyListState.scrollToItem(index, -viewportHeight / 2)
            } else {
                // Step moves scroll by about two rows so the target gets laid out without skipping items.
                val anchor = info.visibleItemsInfo.firstOrNull { it.index == currentFocusedItemIndex.value }
                    ?: info.visibleItemsInfo.lastOrNull()
                // With an anchor row 40 px tall this scrolls 80 px forward or back; if nothing is
                // visible the step is 0 and the code falls back to jumping to the item.
                val approxStep = anchor?.size?.times(2f) ?: 0f
                if (approxStep > 0f) {
                    lazyListState.scrollBy(if (stepForward) approxStep else -approxStep)
                } else {
                    lazyListState.scrollToItem(index, -viewportHeight / 2)
                }
            }

            // Focus is requested after the scroll in the same coroutine, so the target has had a
            // chance to be composed; if no requester is stored under the key, the list scrolls but
            // focus stays put.
            focusRequesters[item.key]?.let { focusRequester ->
                inputModeManager.ensureKeyboardInputMode()
                // requestFocus throws when its requester is not attached to a laid-out node, so
                // the failure is caught and printed instead of ending the coroutine.
                try {
                    focusRequester.requestFocus()
                } catch (e: Exception) {
                    withContext(Dispatchers.IO) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    // Returning true from a handler consumes the key. By default, a key with no target is consumed
    // only while some item holds focus, so it can reach other handlers when the list is unfocused.
    fun ShortcutSubscriptionScope.addNavigationShortcut(
        key: Key,
        onNoTarget: () -> Boolean = { currentFocusedItemIndex.value >= 0 },
        stepForward: Boolean? = null,
        getTarget: (List<ListItem>, Int) -> Pair<Int, ListItem>?
    ) {
        addShortcutHandler(key = key, isDisposableShortcut = true) keyHandler@{
            // Keys claimed by the focused text input are not consumed here, so the text field can
            // handle them itself.
            if (textInputFocus.claimsKey(key)) return@keyHandler false

            val items = currentList.value
            val result = getTarget(items, currentFocusedItemIndex.value)
            if (result == null) return@keyHandler onNoTarget()

            focusItem(result.first, result.second, stepForward)
            true
        }
    }

    DisposableShortcutSubscription(Unit) {
        // Pressing Up with no focusable item above clears focus and consumes the key; with nothing
        // focused, the key is passed on.
        addNavigationShortcut(key = Key.DirectionUp, onNoTarget = {
            if (currentFocusedItemIndex.value >= 0) {
                focusManager.clearFocus()
                true
            } else {
                false
            }
        }, stepForward = false) { items, focusedIndex ->
            getPreviousFocusableItem(items, focusedIndex)
        }
        addNavigationShortcut(key = Key.DirectionDown, stepForward = true) { items, focusedIndex ->
            getNextFocusableItem(items, focusedIndex)
        }
        // -1 and items.size are the positions just outside the list, so they act as the starting
        // points for Home and End.
        addNavigationShortcut(key = Key.MoveHome) { items, _ ->
            getNextFocusableItem(items, -1)
        }
        addNavigationShortcut(key = Key.MoveEnd) { items, _ ->
            getPreviousFocusableItem(items, items.size)
        }
        // Example: focused 10, 6 visible items, target 4, search backward from 5. If nothing is
        // found, the first focusable item is used. With no focus (-1), the target clamps to 0.
        addNavigationShortcut(key = Key.PageUp) { items, focusedIndex ->
            val target = (focusedIndex - visibleItemsCount).coerceAtLeast(0)
            getPreviousFocusableItem(items, target + 1) ?: getNextFocusableItem(items, -1)
        }
        // Example: focused 10, 6 visible items, 30 items, target 16, search forward from 15. If
        // nothing is found, the last focusable item is used.
        addNavigationShortcut(key = Key.PageDown) { items, focusedIndex ->
            val target = (focusedIndex + visibleItemsCount).coerceAtMost(items.lastIndex)
            getNextFocusableItem(items, target - 1) ?: getPreviousFocusableItem(items, items.size)
        }
    }

    LaunchedEffect(lazyListState) {
        // Feeds the half-height offset used to center the target when the list jumps to it.
        snapshotFlow { lazyListState.layoutInfo.viewportSize.height }.collect { viewportHeight = it }
    }

    LaunchedEffect(lazyListState) {
        // Feeds the page size used by Page Up and Page Down; it is the count of laid-out items,
        // partial ones included.
        snapshotFlow { lazyListState.layoutInfo.visibleItemsInfo }.collect { visibleItemsCount = it.size }
    }
}
