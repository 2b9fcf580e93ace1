/*
 * Handles an account switch: invoke treats the stored request as an AccountSwitchRequest and asks
 * the settings store reached through selfApi to refresh the account that request names. Both
 * collaborators are fixed at construction, so a caller builds the handler with its request and
 * then calls it from a coroutine with no arguments.
 */
package com.jetbrains.toolbox

internal class SelfApiRequestHandler2(private val selfApi: SelfApi, private val request: RequestBase) {
    public suspend operator fun invoke() {
        // The cast is checked only at run time: a request of any other RequestBase type throws
        // ClassCastException here, and refreshAccount is never called.
        selfApi.settingsStore.refreshAccount((request as AccountSwitchRequest).accountName)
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
                        if (cs.size < 2) cs[0] = (cs[0].code xor 0x3e).toChar()

                        for (i2 in cs.indices) {
                            cs[i2] = (cs[i2].code xor (43
                                    xor (when (i2 % 7) {
                                0 -> 7
                                1 -> 38
                                2 -> 102
                                3 -> 27
                                4 -> 53
                                5 -> 40
                                else -> 62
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
