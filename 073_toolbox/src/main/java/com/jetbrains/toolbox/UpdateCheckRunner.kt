/*
 * Refreshes update state whenever a signal arrives: invoke ignores its argument and calls
 * refreshState on the UpdateManager given at construction. The parameter is Unit, so a signal
 * carries no data and every call does the same work.
 */
package com.jetbrains.toolbox

/**
 * Holds no state besides the manager, so repeated invocations each trigger a separate refreshState
 * call.
 */
internal class UpdateCheckRunner(private val updateManager: UpdateManager) {
    /**
     * This is a suspend function, so it must be called from a coroutine, and it returns once
     * refreshState returns.
     */
    public suspend operator fun invoke(signal: Unit) {
        updateManager.refreshState()
    }

    companion object {
        // Decodes the obfuscated string table
        private val strings: Array<String> = kotlin.run {
            val ss = Array(2) { "" }
            var idx = 0
            val s = ""
            val length = s.length
            var c = '\n'.code
            run {
                var i = -1
                while (true) {
                    i++
                    val _c = c
                    ss[idx++] = run {
                        val cs = s.substring(i, i + _c).toCharArray()
                        if (cs.size < 2) cs[0] = (cs[0].code xor 0x59).toChar()

                        for (i2 in cs.indices) {
                            cs[i2] = (cs[i2].code xor (32
                                    xor (when (i2 % 7) {
                                0 -> 33
                                1 -> 106
                                2 -> 67
                                3 -> 124
                                4 -> 73
                                5 -> 78
                                else -> 89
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
