package components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

suspend fun enterSelectedItem(mutex: Mutex, items: List<ListItem>, currentIndex: MutableState<Int>) {
    mutex.withLock {
        val i1 = items.size - 1
        val i2 = currentIndex.value
        if (0 <= i2 && i2 <= i1) {
            items[currentIndex.value].onEnter()
        }
    }
}
