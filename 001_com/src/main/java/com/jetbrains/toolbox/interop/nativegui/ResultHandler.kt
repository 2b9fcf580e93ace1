/*
 * Turns a native operation's result into user feedback. Success shows the message as info, emits
 * the default signal and refreshes the item repository. Failure shows a warning. A success with a
 * pending payload shows both the info and the warning.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.FeedSource
import com.jetbrains.toolbox.ItemRepository2
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.SignalHub
import com.jetbrains.toolbox.refresh

class ResultHandler(
    private val notifier: Notifier,
    private val signalHub: SignalHub,
    private val itemRepository: ItemRepository2,
) {
    suspend operator fun invoke(args: Pair<Boolean, String>) {
        val (success, message) = args
        val rollback = NativePump.getPendingPayload()

        if (success) {
            notifier.info(message)
            signalHub.emitDefaultEvent()
            (itemRepository as FeedSource).refresh()
            // Without a pending payload a successful result needs no warning
            if (rollback == null) return
        }

        notifier.warn(message)
    }
}
