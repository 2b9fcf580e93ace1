package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.TaskSnapshot

/**
 * Passes a task snapshot on to the notifier.
 */
internal class DataUpdateNotifier(private val notifier: Notifier) {
    
    public suspend fun run(snapshot: TaskSnapshot) {
        notifier.reportProgress(snapshot)
    }
}
