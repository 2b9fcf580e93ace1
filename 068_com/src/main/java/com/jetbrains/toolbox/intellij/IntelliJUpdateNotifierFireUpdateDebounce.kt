/*
 * Debounces the counter flow by 777 ms and hands each settled value to a collector wrapping the
 * notifier.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce

private suspend fun fireUpdateDebounce(
    state: StateFlow<Int>,
    notifier: IntelliJUpdateNotifier
) {
    state.debounce(timeoutMillis = 777).collect(
        collector = IntelliJUpdateNotifierCollector(notifier = notifier)
    )
}
