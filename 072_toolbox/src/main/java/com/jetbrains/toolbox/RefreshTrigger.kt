/*
 * Refreshes the captured controller's state through UpdateController.refreshStateFor each time it
 * is invoked with Unit. This suits signals that carry no data. Repeated calls each refresh again;
 * nothing merges them.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

/**
 * Simply call refresh method.
 */
internal class RefreshTrigger(private val controller: UpdateController)
    : Lambda<Unit>(1), Function1<Unit, Unit> {

    override fun invoke(p1: Unit) = refresh(p1)

    fun refresh(unit: Unit) {
        UpdateController.refreshStateFor(controller)
    }
    
    companion object {
        private val paramName: String = decode(14, toXorChars(""))

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Only single-char arrays take this extra xor; longer arrays are left as they are
                // for decode.
                cs[0] = (cs[0].code xor 103).toChar()
            }
            return cs
        }

        // Reverses the per-position xor applied to the string constant.
        private fun decode(seed: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // Position modulo 7 picks the key, so index 9 uses the same key as index 2.
                val key = when (index % 7) {
                    0 -> 65
                    1 -> 25
                    2 -> 36
                    3 -> 59
                    4 -> 92
                    5 -> 116
                    else -> 103
                }
                cs[index] = (cs[index].code xor (seed xor key)).toChar()
            }
            return String(cs).intern()
        }
    }
}
