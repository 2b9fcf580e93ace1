/*
 * Wraps Logger.handleEvent as a one-argument function, so each Event passed to invoke reaches
 * handleEvent unchanged.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.Event
import com.jetbrains.toolbox.Logger
import kotlin.jvm.internal.Lambda

internal class ForwardHandler(private val forwarder: Logger) : Lambda<Unit>(1), (Event) -> Unit {

    override fun invoke(p1: Event) {
        onForward(p1)
    }


    fun onForward(event: Event) {
        forwarder.handleEvent(event)
    }

}
