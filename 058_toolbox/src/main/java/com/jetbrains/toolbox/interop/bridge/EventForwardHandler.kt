/*
 * Adapts a one-argument UpdateTrigger callback into a report of the AppManager's accountCount to
 * the Logger, ignoring which trigger arrived.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.AppManager
import com.jetbrains.toolbox.Logger
import com.jetbrains.toolbox.UpdateTrigger
import kotlin.jvm.internal.Lambda

internal class EventForwardHandler(private val forwarder: Logger,
                          private val notifier: AppManager) : Lambda<Unit>(1), (UpdateTrigger) -> Unit {

    override fun invoke(p1: UpdateTrigger) {
        onEvent(p1)
    }


    fun onEvent(updateTrigger: UpdateTrigger) {
        forwarder.reportSize(notifier.accountCount)
    }

}
