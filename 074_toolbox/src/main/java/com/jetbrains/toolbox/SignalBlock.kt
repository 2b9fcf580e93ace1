package com.jetbrains.toolbox

/**
 * Execute the block only if its handler was still registered under the key.
 */
private class SignalBlock<T>(
    private val collector: SignalCollectLambda<T>,
    private val key: Int
) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(value: Any?) {
        val removedBlock = collector.owner.owner.handlers.remove(key)
        if (removedBlock != null) {
            collector.block.invoke(value as T)
        }
    }
}
