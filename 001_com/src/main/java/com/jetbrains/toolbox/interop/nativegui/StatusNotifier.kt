/*
 * Reads the handler's current status code and hands it to the notifier's count report on each call
 * to run.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.DefaultUrlHandler
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.UpdateReason

/**
 * Reports the handler's current status to the notifier.
 */
internal class StatusNotifier(private val notifier: Notifier, private val handler: DefaultUrlHandler) {
    
    public suspend fun run(updateReason: UpdateReason) {
        // The code is fetched anew on each call, so the notifier gets the handler's state at that
        // moment.
        notifier.reportCount(handler.getStatusCode())
    }
}
