/*
 * Turns a success flag and message into notifier calls. On success it shows the message and
 * refreshes the listener. It hides the message on failure, or on success when a product list
 * exists.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.AppContext2
import com.jetbrains.toolbox.Notifier
import kotlin.jvm.internal.Lambda

private class ResultDispatcher(private val handler: Notifier, private val listener: AppContext2) : Lambda<Unit>(1), (Pair<Boolean, String>) -> Unit {
    override fun invoke(result: Pair<Boolean, String>) {
        dispatch(result)
    }
    fun dispatch(result: Pair<Boolean, String>) {
        val products = NativePump.products()
        val (success, message) = result
        // Trace: (true, m) with no product list only shows and refreshes; (false, m) only hides,
        // with no refresh.
        if (success) {
            handler.show(message)
            listener.refresh()
            // With a product list present the message is also passed to hide
            if (products == null) return
        }
        handler.hide(message)
    }
}
