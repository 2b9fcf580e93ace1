/*
 * Reacts to a settings change, delivered as a pair of old and new settings, by asking
 * UpdateController to refresh the captured controller's state. The pair is never read, so every
 * change triggers a refresh, whatever fields differ.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

/** Just refreshes update info.
 */
internal class RefreshOnChangeListener(private val controller: UpdateController)
    : Lambda<Unit>(1), Function1<Pair<Settings, Settings>, Unit> {

    override fun invoke(p1: Pair<Settings, Settings>) = refresh(p1)

    fun refresh(change: Pair<Settings, Settings>) {
        UpdateController.refreshStateFor(controller)
    }
    
    companion object {
        private val paramName: String = decode(59, toXorChars(""))

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Arrays of two or more chars skip this step and are changed only by decode.
                cs[0] = (cs[0].code xor 72).toChar()
            }
            return cs
        }

        // Reverses the per-position xor applied to the string constant.
        private fun decode(seed: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // The key is picked by position modulo 7. Applying the same seed and keys again
                // restores the input, since xor is its own inverse.
                val key = when (index % 7) {
                    0 -> 23
                    1 -> 46
                    2 -> 72
                    3 -> 122
                    4 -> 11
                    5 -> 8
                    else -> 72
                }
                cs[index] = (cs[index].code xor (seed xor key)).toChar()
            }
            return String(cs).intern()
        }
    }
}
