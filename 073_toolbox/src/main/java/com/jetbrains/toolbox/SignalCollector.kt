/*
 * Registers a signal handler: invoke wraps this collector in a SignalDispatch keyed by
 * ApiClient.signalId for the registry's client, subscribes that dispatch with the registry, and
 * returns whatever subscribe returns. Later deliveries run through SignalDispatch, which reads the
 * registry and handler back from this object, so the two classes share the client and the key.
 */
package com.jetbrains.toolbox

/**
 * registry and handler stay public because SignalDispatch reads both from the collector when a
 * value arrives.
 */
internal class SignalCollector(val registry: SubscriptionRegistry, val handler: suspend (Any?) -> Unit) {
    public suspend operator fun invoke(): Any? {
        // signalId is called again on each invoke, so each subscription carries the key obtained
        // at that moment.
        return registry.subscribe(SignalDispatch(this, ApiClient.signalId(registry.client)))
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
                        if (cs.size < 2) cs[0] = (cs[0].code xor 0x5e).toChar()

                        for (i2 in cs.indices) {
                            cs[i2] = (cs[i2].code xor (53
                                    xor (when (i2 % 7) {
                                0 -> 84
                                1 -> 117
                                2 -> 63
                                3 -> 87
                                4 -> 91
                                5 -> 5
                                else -> 94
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
