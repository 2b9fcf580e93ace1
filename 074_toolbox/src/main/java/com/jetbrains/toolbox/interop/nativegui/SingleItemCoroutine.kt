package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.ProgressInfo

/**
 * Forwards a single progress update to the notifier.
 */
internal class SingleItemCoroutine(
    private val notifier: Notifier,
) {
    suspend operator fun invoke(progress: ProgressInfo) {
        notifier.reportProgress(progress)
    }
}
