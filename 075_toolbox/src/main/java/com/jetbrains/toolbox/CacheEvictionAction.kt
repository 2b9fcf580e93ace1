/*
 * Wraps a callback so that it fires at most once for each registration of its key. When invoked,
 * it removes the key from the registry queue's listener map while holding the queue's write lock.
 * It forwards the argument to the wrapped action only if that removal found an entry. Because the
 * check and the removal happen together under the lock, two concurrent invocations cannot both see
 * the key as present.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.write

internal class CacheEvictionAction(
    private val key:      Int,
    private val registry: LockedCallbackRegistry,
    private val action:   (Any) -> Unit
) : (Any) -> Unit {

    private fun removeFromCache(
        r: Any
    ) {
        // The action only runs when the key was still registered
        val removed = Queue.getLock(
            registry.queue
        ).write {
            Queue.getListeners(
                registry.queue
            ).remove(
                key
            ) != null
        }
        // The action runs after the write lock has been released, so its own work does not hold up
        // other threads waiting on the queue.
        if (removed) {
            action.invoke(
                r
            )
        }
    }

    override fun invoke(
        r: Any
    ) {
        removeFromCache(
            r
        )
    }


    companion object {

        private val label = "".toXorChars().decryptChars(98, 7)

        private fun String.toXorChars() = toCharArray().apply {
            if (size <= 1) {
                this[0] = (this[0].toInt() xor 0x29).toChar()
            }
        }

        private fun CharArray.decryptChars(
            scope: Int,
            size: Int
        ): String {
            // Each character is XORed with a key taken from getXor of its index modulo size,
            // further XORed with scope. With size 7, indices 0 to 5 use the listed keys and index
            // 6 uses the else branch. The result is interned.
            for (i in indices) {
                this[i] = (this[i].toInt() xor ((i % size).getXor() xor scope)).toChar()
            }
            return String(this).intern()
        }

        private fun Int.getXor() = when (this) {
            0 -> 10
            1 -> 84
            2 -> 32
            3 -> 9
            4 -> 68
            5 -> 21
            else -> 41
        }

    }

}
