/*
 * Watches settings changes and resets the refresher's tracker when the notifying flag differs
 * between the old and new settings. Changes that leave that flag alone do nothing.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

/**
 * Set of steps to be executed once setting states have changed.
 */
internal class StateChangeListener(private val refresher: FeedRefresher,
    private val manager: SettingsManager
) : Lambda<Unit>(1), Function1<Pair<Settings, Settings>, Unit> {

    override fun invoke(p1: Pair<Settings, Settings>) = onStatesChanged(p1)

    fun onStatesChanged(change: Pair<Settings, Settings>) {
        val previous = change.first
        val current = change.second

        // With previous false and current true, the values differ and the tracker is reset; two
        // equal values skip the reset.
        if (previous.isNotifying != current.isNotifying) {
            // The value passed to reset is read from the manager's current state, not from the
            // pair's second element.
            val ifEnabled = manager.state.isNotifying
            FeedRefresher.getTracker(refresher).reset(ifEnabled)
        }
    }

    companion object {
        private val paramName: String = decode(10, toXorChars(""))

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 46).toChar()
            }
            return cs
        }

        // Reverses the per-position xor applied to the string constant.
        private fun decode(seed: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // The key is chosen by position modulo 7 and combined with the seed before each
                // char is xored.
                val key = when (index % 7) {
                    0 -> 106
                    1 -> 69
                    2 -> 80
                    3 -> 116
                    4 -> 14
                    5 -> 113
                    else -> 46
                }
                cs[index] = (cs[index].code xor (seed xor key)).toChar()
            }
            return String(cs).intern()
        }
    }
}
