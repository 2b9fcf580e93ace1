/*
 * Reacts to a change between two settings snapshots, given as old (first) and new (second). Each
 * call stores the scheduler's current version under table entry 1. It then reports the new
 * snapshot through reportMessage when the channel differs and through reportStatus when the
 * telemetry flag differs, so both, one or neither report may fire. The table is decoded once at
 * companion initialization.
 */
package com.jetbrains.toolbox

internal class StateChangeHandler2(private val router: CommandRouter) : Function1<Pair<SettingsStore, SettingsStore>, Unit> {

    override fun invoke(p1: Pair<SettingsStore, SettingsStore>) {
        onStateChanged(p1)
    }

    fun onStateChanged(x: Pair<SettingsStore, SettingsStore>) {
        val qs1 = x.first
        val qs2 = x.second
        // The version is written on every call, even when none of the compared fields changed.
        router.putState(strings[1], router.getScheduler().version)
        // Reports receive the new snapshot, so a channel change from A to B reports the snapshot
        // holding B.
        if (qs1.channel != qs2.channel) {
            router.reportMessage(qs2)
        }
        if (qs1.isTelemetryEnabled != qs2.isTelemetryEnabled) {
            router.reportStatus(qs2)
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            val ss = Array(2) {""}
            var i = 0
            val s = ""
            val length = "".length
            // The first chunk is 36 chars long; later lengths come from the char after each chunk.
            var c1 = 36.toChar()
            var i1 = -1
            while (true) {
                i1++
                val decodeString: String = decodeString(112, toKeyChars(s.substring(i1, i1 + c1.code)))
                ss[i++] = decodeString
                i1 += c1.code
                if (i1 >= length) {
                    break
                }
                c1 = s[i1]
            }
            strings = ss
        }

        private fun toKeyChars(s: String): CharArray {
            val s1: CharArray = s.toCharArray()
            if (s1.size < 2) {
                // 0x34 equals the position-6 mask 52.
                s1[0] = (s1[0].code xor 0x34).toChar()
            }
            return s1
        }

        // XORs every char with the key and a mask that depends on its position
        private fun decodeString(i: Int, s1: CharArray): String {
            val length: Int = s1.size
            var i1 = 0
            while (length > i1) {
                val cs = s1
                val i2 = i1
                cs[i2] = (cs[i2].code xor (when (i1 % 7) {
                    // With key 112, position 0 uses 83 xor 112 = 35.
                    0 -> 83
                    1 -> 34
                    2 -> 79
                    3 -> 103
                    4 -> 97
                    5 -> 75
                    else -> 52
                } xor i)).toChar()
                i1++
            }
            return (String(s1) as java.lang.String).intern()
        }
    }
}
