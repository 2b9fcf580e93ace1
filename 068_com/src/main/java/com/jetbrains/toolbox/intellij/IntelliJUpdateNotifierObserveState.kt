/*
 * Debounces the integer state by 777 ms and passes each settled value to a collector built for the
 * notifier.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce

private suspend fun observeState(state: StateFlow<Int>, notifier: IntelliJUpdateNotifier) {
    state.debounce(777L)
        .collect(IntelliJUpdateNotifierStateCollector(notifier))
}
