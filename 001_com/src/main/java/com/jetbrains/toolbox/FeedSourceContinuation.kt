/*
 * Turns one NamedPayload from the included-feed flow into a DH value. It does this by calling
 * resolveFeed on the parent's feedLoader with the parent's options, sources and filter. Each
 * invoke goes through create, which makes a new instance for the same parent holding the payload
 * argument and starts it with a Unit result. invokeSuspend either returns the resolved value at
 * once or returns COROUTINE_SUSPENDED. After a suspension, the resume in label 1 returns or
 * rethrows what resolveFeed produced.
 */
package com.jetbrains.toolbox

import c.a.b.DH
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * The parent supplies all resolution inputs, so changes to its public fields affect how every
 * payload in its flow is resolved.
 */
internal class FeedSourceContinuation(
    private val parent: FeedItemFlowContinuation,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<NamedPayload, Continuation<DH<out ItemEntry>>, Any?> {
    /**
     * Stored by create and cast to non-null in state 0, so it must be set before the first run.
     */
    private var payload: NamedPayload? = null
    private var savedPayload: Any? = null
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                val current = payload as NamedPayload
                savedPayload = current
                // Set before the call so that a resume lands in branch 1 instead of resolving the
                // same payload again.
                label = 1
                val resolved: Any? = parent.feedLoader.resolveFeed(current, parent.options, parent.sources, parent.filter, this)
                return if (resolved === COROUTINE_SUSPENDED) {
                    COROUTINE_SUSPENDED
                } else {
                    resolved
                }
            }
            1 -> {
                // The resumed value becomes the lambda's result; a failure is rethrown to the
                // flow.
                return result.getOrThrow()
            }
            else -> throw IllegalStateException(strings[0])
        }
    }

    override fun create(value: Any?, self: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val obj = FeedSourceContinuation(parent, self as Continuation<Any?>)
        obj.payload = value as NamedPayload?
        return obj
    }

    override operator fun invoke(p1: NamedPayload, p2: Continuation<DH<out ItemEntry>>): Any? =
        (create(p1, p2) as FeedSourceContinuation).invokeSuspend(Result.success(Unit))

    companion object {
        private val strings: Array<String?>

        // Decodes the packed string table; every chunk after the first is prefixed by its length
        init {
            val ss = arrayOfNulls<String>(2)
            var index = 0
            val s = ""
            val length = "".length
            var chunk = '/'.code
            var pos = -1
            while (true) {
                pos++
                val decoded = decodeString(68, decodeChars(s.substring(pos, pos + chunk)))
                ss[index++] = decoded
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = s[pos].code
            }
            strings = ss
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Only chunks shorter than two characters get this extra XOR before the
                // per-position pass.
                cs[0] = (cs[0].code xor '\u0012'.code).toChar()
            }
            return cs
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                // Each character is XORed with the seed i combined with a value picked by its
                // index modulo 7; the decoded text is interned.
                cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
                    0 -> 127
                    1 -> 39
                    2 -> 17
                    3 -> 14
                    4 -> 82
                    5 -> 26
                    else -> 18
                })).toChar()
            }
            return String(cs).intern()
        }
    }
}
