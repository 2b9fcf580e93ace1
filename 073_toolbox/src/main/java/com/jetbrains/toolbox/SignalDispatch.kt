/*
 * Delivers a signal value to a SignalCollector's handler, gated by a key: invoke removes its key
 * from the client's pending-signal collection and calls the handler only when that removal returns
 * a non-null result. The key is fixed at construction, and SignalCollector supplies the one it got
 * from ApiClient.signalId when subscribing.
 */
package com.jetbrains.toolbox

/**
 * The collector supplies both the client, through its registry, and the handler, so this one
 * reference carries everything invoke needs besides the key.
 */
internal class SignalDispatch(private val collector: SignalCollector, private val key: Int) {
    /**
     * value is handed to the handler unchanged, including null.
     */
    public suspend operator fun invoke(value: Any?) {
        // Deliver only if the key was still registered
        if (ApiClient.pendingSignals(collector.registry.client).remove(key) != null) collector.handler(value)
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
                        if (cs.size < 2) cs[0] = (cs[0].code xor 0x72).toChar()

                        for (i2 in cs.indices) {
                            cs[i2] = (cs[i2].code xor (61
                                    xor (when (i2 % 7) {
                                0 -> 47
                                1 -> 121
                                2 -> 75
                                3 -> 45
                                4 -> 31
                                5 -> 113
                                else -> 114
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
