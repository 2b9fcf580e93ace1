/*
 * Removes one keyed listener from an owner's registry and forwards the received value to a
 * callback, but only if this call did the removal. The removal runs under the registry's write
 * lock, so when several calls race for the same key, just one sees a non-null result and notifies.
 * The callback runs after the lock is released.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.write
import kotlin.jvm.internal.Lambda

internal class CacheEntryRemover(private val key: Int,
                                 private val owner: CacheOwner,
                                 private val listener: Function1<Any, Unit>)
    : Lambda<Unit>(1), Function1<Any, Unit> {

    override fun invoke(p1: Any) = removeAndNotify(p1)

    fun removeAndNotify(value: Any) {
        val removed = ListenerRegistry.getLock(owner.registry).write {
            // remove returns null when the key is already gone, so repeated calls for one key
            // notify at most once.
            ListenerRegistry.getListeners(owner.registry).remove(key) != null
        }
        if (removed) {
            listener(value)
        }
    }
    
    companion object {
        private val paramName: String = decode(94, toXorChars(""))

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 31).toChar()
            }
            return cs
        }

        // Reverses the per-position xor applied to the string constant.
        private fun decode(seed: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // The key cycles with position modulo 7, so index 7 reuses the key of index 0.
                val key = when (index % 7) {
                    0 -> 75
                    1 -> 90
                    2 -> 95
                    3 -> 69
                    4 -> 124
                    5 -> 55
                    else -> 31
                }
                cs[index] = (cs[index].code xor (seed xor key)).toChar()
            }
            return String(cs).intern()
        }
    }
}
