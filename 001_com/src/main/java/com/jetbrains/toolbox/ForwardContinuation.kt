/*
 * Forwards each ApiEvent it receives to SelfApi.apiSignalInternal, under a fixed signal name with
 * the event as its arguments, and waits until that call finishes. State 0 makes the call; state 1
 * only checks the outcome of a suspended call. create binds a new instance to the event, and
 * invoke starts it with a Unit result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.DebugMetadata
import kotlin.coroutines.jvm.internal.SuspendLambda

@DebugMetadata(
    f = "SelfApi.kt",
    l = [133],
    i = [0],
    s = ["L$0"],
    n = ["it"],
    m = "invokeSuspend",
    c = "com.jetbrains.toolbox.t2"
)
internal class ForwardContinuation(
    val that: SelfApi,
    completion: Continuation<Any?>
) : SuspendLambda(2, completion), Function2<ApiEvent, Continuation<in Unit>, Any?> {

    /**
     * The event set by create; it is read only in state 0.
     */
    private var event: ApiEvent? = null
    /**
     * A copy kept across the suspension; state 1 does not read it back.
     */
    var savedEvent: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(
        result: Result<Any?>
    ): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                result.getOrThrow()
                val event = this.event
                val selfApi = that
                val signalName = STRINGS[2]
                // A null event passes this cast, but a non-null event that is not a Guard throws
                // ClassCastException before the signal is sent.
                val args = event as Guard?
                savedEvent = event
                label = 1
                // If the signal call suspends, the marker is returned; otherwise the run ends at
                // once with Unit.
                if (selfApi.apiSignalInternal(signalName, args, this) === suspended) {
                    return suspended
                }
            }
            1 -> {
                // Rethrows a failure of the signal call to whoever awaits this lambda.
                result.getOrThrow()
            }
            else -> throw IllegalStateException(STRINGS[0])
        }
        return Unit
    }

    /**
     * A new instance per event keeps label and the saved event separate between runs.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val continuation = ForwardContinuation(that, completion as Continuation<Any?>)
        continuation.event = value as ApiEvent?
        return continuation
    }

    override fun invoke(p1: ApiEvent, p2: Continuation<in Unit>): Any? {
        // The successful Unit result lets the getOrThrow in state 0 pass.
        return (create(p1, p2) as ForwardContinuation).invokeSuspend(Result.success(Unit))
    }

    private companion object {
        /**
         * Three entries: index 2 is the signal name, and index 0 is the message for an unknown
         * label.
         */
        private val STRINGS: Array<String?>

        /**
         * The loop starts with a chunk of 47 and key 93. After each chunk, the next character
         * gives the following chunk's length, and it stops at the end of the data.
         */
        init {
            val decoded = arrayOfNulls<String>(3)
            var index = 0
            val data = ""
            val length = ""
                .length
            var chunk = 47
            var position = -1
            while (true) {
                position++
                decoded[index++] = decode(93, toChars(data.substring(position, position + chunk)))
                position += chunk
                if (position >= length) {
                    break
                }
                chunk = data[position].code
            }
            STRINGS = decoded
        }

        /**
         * Only one-character chunks get the extra XOR here.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        /**
         * The mask cycles every seven characters, with index % 7 choosing it, and is combined with
         * key before the XOR. The decoded string is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 38
                    1 -> 50
                    2 -> 91
                    3 -> 118
                    4 -> 45
                    5 -> 55
                    else -> 13
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
