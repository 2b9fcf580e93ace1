package com.jetbrains.toolbox.internal

/**
 * Diagnostics actions of the internal settings section.
 */
object Diagnostics {
    /**
     * Fills the heap with zeroed arrays, kept reachable, until the process runs out of memory.
     */
    fun fillHeapWithZeros() {
        val chunks = ArrayList<LongArray>()
        while (true) chunks.add(LongArray(1 shl 20))
    }
}
