/*
 * Adapts a result that may be null to a two-argument callback. A present result is passed to
 * callback together with the stored context, and a missing one shows a fixed error message. In
 * both cases the context is unregistered afterwards.
 */
package com.jetbrains.toolbox

internal class NullableResultHandler(private val hub: ServiceHub,
                                    private val callback: (ResultPayload, ExecutionContext) -> Unit,
                                    private val handle: ExecutionContext) : Function1<ResultPayload?, Unit> {
    override fun invoke(p1: ResultPayload?) {
        handleResult(p1)
    }

    fun handleResult(m: ResultPayload?) {
        val guard = ProductDescriptor.ok
        if (m != null) {
            callback(m, handle)
            if (guard == null) {
                hub.notifier.showError(errorMessage)
            }
        } else {
            hub.notifier.showError(errorMessage)
        }
        // This runs in both branches, but only if callback returns normally; an exception from
        // callback skips unregistering.
        handle.unregister()
    }

    companion object {
        /**
         * The message is decoded once, when the companion is initialised, using key 119.
         */
        private val errorMessage: String = decode(119, toChars(""))

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x35).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 5
                    1 -> 109
                    2 -> 109
                    3 -> 29
                    4 -> 107
                    5 -> 104
                    else -> 53
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
