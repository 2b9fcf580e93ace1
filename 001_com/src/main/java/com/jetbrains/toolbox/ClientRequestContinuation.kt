/*
 * Runs once per Unit value it receives. It builds a request with NativeBridgeKt.createResult,
 * sends it through the SelfApi client and waits for the send. Only after send finishes without
 * throwing does it complete the SelfApi ready signal. create gives each run its own instance, and
 * invoke starts it with a Unit result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.bridge.NativeBridgeKt
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.DebugMetadata
import kotlin.coroutines.jvm.internal.SuspendLambda

@DebugMetadata(
    f = "SelfApi.kt",
    l = [52],
    i = [0],
    s = ["L$0"],
    n = ["it"],
    m = "invokeSuspend",
    c = "com.jetbrains.toolbox.t1"
)
internal class ClientRequestContinuation(
    val that: SelfApi,
    completion: Continuation<Any?>
) : SuspendLambda(2, completion), Function2<Unit, Continuation<in Unit>, Any?> {

    /**
     * The value passed to create; it is kept only so it can be saved in unitSpill across the send.
     */
    private var currentUnit: Unit? = null
    var unitSpill: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(
        result: Result<Any?>
    ): Any? {
        val suspended = COROUTINE_SUSPENDED
        // State 0 sends the request; state 1 is the resume after a suspended send; any other label
        // throws.
        when (label) {
            0 -> {
                result.getOrThrow()
                val unitValue = currentUnit
                val client = that.client()
                val request = NativeBridgeKt.createResult(STRINGS[1], STRINGS[0], "")
                unitSpill = unitValue
                label = 1
                // If send suspends, the marker is returned, and the run continues in state 1 once
                // send resumes it.
                if (client.send(request, this) === suspended) {
                    return suspended
                }
            }
            1 -> {
                // A failed send is rethrown here, so the ready signal below is never completed for
                // that run.
                result.getOrThrow()
            }
            else -> throw IllegalStateException(STRINGS[3])
        }
        // Completing only after the send means anything waiting on the ready signal proceeds after
        // the request has gone out.
        SelfApi.readySignal(that).complete()
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val continuation = ClientRequestContinuation(that, completion as Continuation<Any?>)
        continuation.currentUnit = value as Unit?
        return continuation
    }

    override fun invoke(p1: Unit, p2: Continuation<in Unit>): Any? {
        // The successful Unit result lets the getOrThrow in state 0 pass on the first run.
        return (create(p1, p2) as ClientRequestContinuation).invokeSuspend(Result.success(Unit))
    }

    private companion object {
        /**
         * Four entries: indexes 0 and 1 go into the request, and index 3 is the message for an
         * unknown label.
         */
        private val STRINGS: Array<String?>

        // The strings come from two encoded blocks that use different keys.
        init {
            val decoded = arrayOfNulls<String>(4)
            var index = 0
            var data = ""
            var length = "".length
            var chunk = 6
            var position = -1
            var key = 3
            // After the first block ends, the loop switches data, restarts with chunk 10 and key
            // 112, and sets this flag, so reaching the end of the second block stops it. The
            // entries continue from the index already reached.
            var secondBlock = false
            while (true) {
                position++
                decoded[index++] = decode(key, toChars(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                data = ""
                length = ""
                    .length
                chunk = 10
                position = -1
                key = 112
                secondBlock = true
            }
            STRINGS = decoded
        }

        /**
         * A single-character chunk gets an extra XOR before decode.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask picked by index % 7, so index 9 uses the
         * mask for 2. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 126
                    1 -> 66
                    2 -> 9
                    3 -> 94
                    4 -> 62
                    5 -> 113
                    else -> 112
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
