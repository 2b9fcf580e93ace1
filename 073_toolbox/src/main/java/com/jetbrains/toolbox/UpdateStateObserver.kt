/*
 * Refreshes update state on any settings change: invoke receives the old and new settings as a
 * pair and, without looking at either, calls refreshState on the UpdateManager fixed at
 * construction. Because no fields are compared, every pair passed in triggers a refresh, even one
 * where nothing relevant changed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

internal class UpdateStateObserver(private val updateManager: UpdateManager) {
    /**
     * The pair is unused, so the order of old and new makes no difference here, and refreshState
     * receives no settings from this call.
     */
    public suspend operator fun invoke(settings: Pair<ToolboxSettings, ToolboxSettings>) {
        updateManager.refreshState()
    }

    companion object {
        // Decodes the obfuscated string table
        private val strings: Array<String> = kotlin.run {
            val ss = Array(2) { "" }
            var idx = 0
            val s = ""
            val length = s.length
            var c = '/'.code
            run {
                var i = -1
                while (true) {
                    i++
                    val _c = c
                    ss[idx++] = run {
                        val cs = s.substring(i, i + _c).toCharArray()
                        if (cs.size < 2) cs[0] = (cs[0].code xor 0x40).toChar()

                        for (i2 in cs.indices) {
                            cs[i2] = (cs[i2].code xor (2
                                    xor (when (i2 % 7) {
                                0 -> 126
                                1 -> 123
                                2 -> 62
                                3 -> 122
                                4 -> 112
                                5 -> 35
                                else -> 64
                            }))).toChar()
                        }
                        cs
                    }.concatToString().intern()

                    i += _c
                    if (i >= length) break
                    c = s[i].code
                }
            }
            ss as Array<String>
        }
    }
}
