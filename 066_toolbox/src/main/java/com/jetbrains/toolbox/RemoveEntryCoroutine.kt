/*
 * Under the owner's mutex, drops the state stored for one channel key, then signals an update so
 * waiters see the change.
 */
package com.jetbrains.toolbox

internal class RemoveEntryCoroutine(
    private val owner: ToolboxItemManager,
    private val key: Channel2,
    private val entries: Set<Any?>,
    private val entry: ChannelSnapshot,
    private val name: String,
    private val callback: ProgressReporter,
    private val continuation: kotlin.coroutines.Continuation<Any?>
) {
    /**
     * Executes the coroutine body.
     */
    suspend fun run() {
        val mutex = owner.mutex
        mutex.lock()

        try {
            owner.channelStates.remove(key)
            owner.updateSignal.signal()
        } finally {
            // Unlocking in finally keeps the mutex free if removal or signalling throws.
            mutex.unlock()
        }
    }
}
