/*
 * Ignores each emitted Int and, on every emission, refreshes the notifier's notifications from its
 * model's local entries.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.flow.FlowCollector

class NotificationCollector(private val notifier: IntelliJUpdateNotifier) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        notifier.updateNotifications(notifier.modelHolder.model.localEntries)
    }
}
