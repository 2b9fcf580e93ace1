package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.UpdateReason

/**
 * Reports the application manager's installed count to the notifier on each update event.
 */
internal class ItemDispatchCoroutine(
    private val notifier: Notifier,
    private val applicationManager: ApplicationManager,
) {
    suspend operator fun invoke(reason: UpdateReason) {
        notifier.reportCount(applicationManager.getInstalledCount())
    }
}
