/*
 * Keyboard navigation and rendering for a lazy list of ListItem entries, some of which are
 * headers. The key handlers turn Home, End, PageUp, PageDown and the arrow keys into signed deltas
 * and pass them to moveSelectionBy. That function runs each move in its own coroutine under a
 * shared Mutex, so quick key presses change the selection one after another. The selection is a
 * MutableState index where -1 means nothing is selected, and addItems gives each row its position
 * in the same index space.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.tinylog.kotlin.Logger

/**
 * Shortcuts are registered on subscription, not on the receiver, and every handler shares the same
 * currentIndex, mutex and list state.
 */
private fun ShortcutSubscriptionScope.addKeyboardNavigationShortcuts(
    items: List<ListItem>,
    currentIndex: MutableState<Int>,
    scope: CoroutineScope,
    mutex: Mutex,
    state: LazyListState,
    subscription: ShortcutSubscriptionScope
) {
    subscription.addShortcut(key = Key.Home, true) {
        // The index is reset to -1 under the lock after any queued moves, so 1 lands on 0, or 2
        // on 1 with a header present.
        scope.launch { mutex.withLock { setCurrentIndex(currentIndex, -1) } }
        val delta = 1
        moveSelectionBy(
            scope = scope,
            mutex = mutex,
            state = state,
            currentIndex = currentIndex,
            items = items,
            delta = delta + if(items.any { it.isHeader() }) 1 else 0 //skip header if there is
        )
    }

    // A delta of items.size always overshoots, so the clamp in moveSelectionBy lands on items.size
    // - 1, and that last index is never skipped even if it is a header.
    subscription.addShortcut(key = Key.MoveEnd, true) {
        moveSelectionBy(
            scope = scope,
            mutex = mutex,
            state = state,
            currentIndex = currentIndex,
            items = items,
            delta = items.size
        )
    }

    subscription.addShortcut(key = Key.PageUp, true) {
        // The page size is the number of rows currently laid out, partly visible ones included.
        val page = state.layoutInfo.visibleItemsInfo.count()
        // Near the top the selection goes to 0, or to 1 when a header exists. At index 3 with 8
        // visible rows and a header, the delta is -2, giving 1; at index 20 it is -8, giving 12.
        val delta = if (page > currentIndexOf(currentIndex)) {
            -currentIndexOf(currentIndex) + if(items.any { it.isHeader() }) 1 else 0 //skip header if there is
        } else {
            -page
        }
        moveSelectionBy(
            scope = scope,
            mutex = mutex,
            state = state,
            currentIndex = currentIndex,
            items = items,
            delta = delta
        )
    }

    // PageDown moves by the visible row count, and past the end the clamp stops at the last index.
    subscription.addShortcut(key = Key.PageDown, true) {
        moveSelectionBy(
            scope = scope,
            mutex = mutex,
            state = state,
            currentIndex = currentIndex,
            items = items,
            delta = state.layoutInfo.visibleItemsInfo.count()
        )
    }

    subscription.addShortcut(key = Key.DirectionDown, true) {
        moveSelectionBy(
            scope = scope,
            mutex = mutex,
            state = state,
            currentIndex = currentIndex,
            items = items,
            delta = 1
        )
    }

    subscription.addShortcut(key = Key.DirectionUp, true) {
        moveSelectionBy(
            scope = scope,
            mutex = mutex,
            state = state,
            currentIndex = currentIndex,
            items = items,
            delta = -1
        )
    }

    subscription.addShortcut(key = Key.Enter, true) {
        scope.launch {
            selectCurrentItem(mutex, items, currentIndex)
        }
    }
}

private fun moveSelectionBy(
    scope: CoroutineScope,
    mutex: Mutex,
    state: LazyListState,
    currentIndex: MutableState<Int>,
    items: List<ListItem>,
    delta: Int,
) {
    // A zero delta returns before anything is launched, for example PageDown with no rows laid
    // out, so no scroll happens.
    if (delta == 0) return
    scope.launch {
        mutex.withLock {
            try {
                // The clamp keeps the index either a valid items position or -1. With 5 items at
                // index 3, a delta of 8 gives 4.
                setCurrentIndex(currentIndex, (currentIndexOf(currentIndex) + delta).coerceIn(-1, items.size - 1))
                // keep moving in the same direction while the selection lands on a header
                while (currentIndexOf(currentIndex)  > -1 && currentIndexOf(currentIndex) < items.size - 1 && items[currentIndexOf(currentIndex)].isHeader()) {
                    setCurrentIndex(currentIndex, (currentIndexOf(currentIndex) + delta).coerceIn(-1, items.size - 1))
                }

                // Moving up past leading headers ends here. From 2, with headers at 1 and 0, the
                // loop goes 1, 0, -1, and the list just scrolls to the top.
                if (currentIndexOf(currentIndex) == -1) {
                    state.animateScrollToItem(0, 0)
                    return@withLock
                }

                val info = state.layoutInfo.visibleItemsInfo
                // A row counts as in view only if it fits entirely inside the viewport minus
                // content padding, so a partly clipped row still causes a scroll.
                val inView = info.any {
                    it.index == currentIndexOf(currentIndex) &&
                            it.offset >= state.layoutInfo.viewportStartOffset + state.layoutInfo.beforeContentPadding &&
                            it.offset + it.size <= state.layoutInfo.viewportEndOffset - state.layoutInfo.afterContentPadding
                }

                if (inView) {
                    return@withLock
                }

                // scroll so that the selected item stays clear of the edge it is moving towards
                val itemsToUse = if (delta > 0) {
                    // The code takes two rows from the trailing end when moving down and from the
                    // leading end when moving up. With fewer than two visible rows, subList throws
                    // and the catch below logs it.
                    info.asReversed().subList(0, 2)
                } else {
                    info.subList(0, 2)
                }
                val sizeOfFirst = itemsToUse.sumOf { it.size }
                // Two 40 px rows give an offset of -40 when moving down. Moving up in a 400 px
                // viewport gives 80 - 400 = -320, placing the row 320 px below the list start.
                val scrollOffset = if (delta > 0) {
                    -sizeOfFirst / 2
                } else {
                    sizeOfFirst - (state.layoutInfo.viewportSize.height)
                }
                state.animateScrollToItem(currentIndexOf(currentIndex), scrollOffset)
            } catch (t: Throwable) {
                // Any exception from the move or the scroll is logged and not rethrown, and
                // withLock still releases the mutex.
                Logger.error(t)
            }
        }
    }
}

/**
 * Rows go into lazyColumn in list order, so the index passed to ItemContent matches the position
 * moveSelectionBy reads as items[currentIndex].
 */
private fun LazyListScope.addItems(
    items: List<ListItem>,
    currentIndex: MutableState<Int>,
    lazyColumn: LazyListScope
) {
    items.forEachIndexed { index, item ->
        when {
            item.isHeader() -> {
                // Headers become sticky headers, and like items their keys must be unique within
                // the list, as Compose requires.
                lazyColumn.stickyHeader(item.key) {
                    HeaderContent(listItem = item)
                }
            }

            else -> {
                lazyColumn.item(item.key) {
                    ItemContent(
                        item = item,
                        index = index,
                        currentIndex = currentIndex,
                    )
                }
            }
        }
    }
}
