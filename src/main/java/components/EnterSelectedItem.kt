/*
 * Under the mutex, calls onEnter on the item at the current index, and does nothing when that
 * index is outside 0..items.size - 1, which includes an empty list.
 */
package components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

suspend fun enterSelectedItem(mutex: Mutex, items: List<ListItem>, currentIndex: MutableState<Int>) {
    mutex.withLock {
        val lastIndex = items.size - 1
        val index = currentIndex.value
        if (0 <= index && index <= lastIndex) {
            items[currentIndex.value].onEnter()
        }
    }
}
