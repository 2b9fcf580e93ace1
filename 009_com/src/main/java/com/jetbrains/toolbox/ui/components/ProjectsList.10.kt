/*
 * Turns key presses into selection moves over a list of ListItem rows and emits those rows into a
 * lazy column. registerShortcuts binds each key to a handler. The paging and arrow handlers work
 * out a signed step and pass it, with the list state, padding, density, scope and mutex, to
 * moveSelectionBy, while Home and End go to moveToHome and moveToEnd. Every handler shares the
 * same currentIndex and currentKey states and the same mutex.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.jetbrains.crystal.ShortcutSubscriptionScope

// Keyboard shortcut handlers for paging, arrow and home/end navigation, the Enter
// confirmation, and the helper that adds the list items to a lazy column.
// Members used here but declared elsewhere in the file:
//   fun readCurrentIndex(currentIndex: MutableState<Int>): Int
//   moveSelectionBy, moveToHome, moveToEnd

private fun pageUpSelection(
    state: LazyListState,
    items: List<ListItem>,
    currentIndex: MutableState<Int>,
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    currentKey: MutableState<Any?>
) {
    // The page size is the count of items laid out right now, partly visible ones included, so it
    // varies with scroll position.
    val visibleItems = state.layoutInfo.visibleItemsInfo.size
    // Within the first page: jump to the top, skipping the leading header if the list has any
    val offset = if (visibleItems > readCurrentIndex(currentIndex)) {
        // headerOffset is 1 when any item in the list is a header. For example, index 3 with 10
        // visible gives -3 + 1 = -2 and lands on index 1, while index 25 with 10 visible takes the
        // else branch and moves by -10 to 15.
        val headerOffset = if (items.any { it.isHeader() }) 1 else 0
        -readCurrentIndex(currentIndex) + headerOffset
    } else {
        -visibleItems
    }
    moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndex, currentKey, items, offset)
}

private fun pageDownSelection(
    items: List<ListItem>,
    state: LazyListState,
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    currentIndex: MutableState<Int>,
    currentKey: MutableState<Any?>
) {
    // Steps down by one screenful, e.g. index 4 with 8 items laid out asks for a step of 8.
    moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndex, currentKey, items, state.layoutInfo.visibleItemsInfo.size)
}

private fun directionDownSelection(
    items: List<ListItem>,
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    state: LazyListState,
    currentIndex: MutableState<Int>,
    currentKey: MutableState<Any?>
) {
    // The down and up arrow handlers differ only in the step passed: 1 here, -1 below.
    moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndex, currentKey, items, 1)
}

private fun directionUpSelection(
    items: List<ListItem>,
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    state: LazyListState,
    currentIndex: MutableState<Int>,
    currentKey: MutableState<Any?>
) {
    moveSelectionBy(contentPadding, density, scope, mutex, state, currentIndex, currentKey, items, -1)
}

private fun registerShortcuts(
    items: List<ListItem>,
    currentIndex: MutableState<Int>,
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    state: LazyListState,
    currentKey: MutableState<Any?>,
    shortcutScope: ShortcutSubscriptionScope,
) = with(shortcutScope) {
  // The six navigation keys pass catchEvent = true, while Enter does not.
  addShortcut(Key.MoveHome, catchEvent = true) {
    moveToHome(items, currentIndex, contentPadding, density, scope, mutex, state, currentKey)
  }
  addShortcut(Key.MoveEnd, catchEvent = true) {
    moveToEnd(items, contentPadding, density, scope, mutex, state, currentIndex, currentKey)
  }

  addShortcut(Key.PageUp, catchEvent = true) { pageUpSelection(state, items, currentIndex, contentPadding, density, scope, mutex, currentKey) }

  addShortcut(Key.PageDown, catchEvent = true) { pageDownSelection(items, state, contentPadding, density, scope, mutex, currentIndex, currentKey) }

  addShortcut(Key.DirectionDown, catchEvent = true) { directionDownSelection(items, contentPadding, density, scope, mutex, state, currentIndex, currentKey) }

  addShortcut(Key.DirectionUp, catchEvent = true) { directionUpSelection(items, contentPadding, density, scope, mutex, state, currentIndex, currentKey) }

  addShortcut(Key.Enter) {
    // Enter runs confirmSelection in a coroutine on scope rather than inside the handler, and
    // gives it the same mutex the moves use.
    scope.launch {
      confirmSelection(mutex, items, currentIndex)
    }
  }
}

private fun addListItems(
  items: List<ListItem>,
  currentIndex: MutableState<Int>,
  lazyColumn: LazyListScope,
) {
  // index counts headers as well, so the positions passed to itemContent match the offsets
  // computed above.
  items.forEachIndexed { index, item ->
    if (item.isHeader()) {
      // Headers become sticky headers and the rest become plain items, both keyed by getKey(),
      // which lazy lists require to be unique.
      lazyColumn.stickyHeader(key = item.getKey()) {
        stickyHeaderContent(item)
      }
    } else {
      lazyColumn.item(key = item.getKey()) {
        itemContent(item, index, currentIndex)
      }
    }
  }
}
