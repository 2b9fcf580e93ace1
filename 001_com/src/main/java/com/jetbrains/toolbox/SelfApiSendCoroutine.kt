/*
 * Sends an error response through SelfApi's channel, as a two-state suspend lambda whose input is
 * an IntPair. The pair becomes its first and second values joined by a space, which
 * buildErrorResponse combines with two fixed table entries into a NativeMessage for
 * channel.dispatch. invoke makes a fresh copy through create and starts it, and label records
 * whether dispatch has been issued. The companion fills a four-slot table from two parts with
 * different keys, and the lambda reads slots 0 to 2.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.NativeMessage
import com.jetbrains.toolbox.interop.nativegui.buildErrorResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class SelfApiSendCoroutine(private val `this$0`: SelfApi, completion: Continuation<*>?) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<IntPair, Continuation<Unit>, Any?> {
    private lateinit var scope: IntPair
    private var savedScope: IntPair? = null
    private var label = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        val coroutine_suspended = COROUTINE_SUSPENDED
        when (this.label) {
            0 -> {
                value.throwOnFailure()
                val `this$receiver` = this.scope
                // The channel is fetched on every run rather than kept in a field.
                val channel = this.`this$0`.channel()
                val sb = StringBuilder()
                sb.append(`this$receiver`.first)
                sb.append(' ')
                // For a pair (3, 7) the text is "3 7".
                sb.append(`this$receiver`.second)
                // The first two arguments come from the table and never change; only the third
                // depends on the input pair.
                val message: NativeMessage = buildErrorResponse(strings[0], strings[1], sb.toString())
                this.savedScope = `this$receiver`
                // Set before dispatch so a resumed continuation does not send the message twice.
                this.label = 1
                // On the marker, the lambda suspends; otherwise it falls through to return Unit.
                if (channel.dispatch(message, this) == coroutine_suspended) {
                    return coroutine_suspended
                }
            }
            1 -> {
                val intPair = this.savedScope
                // On resume, a failure from dispatch is rethrown; otherwise the lambda ends with
                // Unit.
                value.throwOnFailure()
            }
            else -> throw IllegalStateException(strings[2])
        }
        return Unit
    }

    override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        val selfApiSendCoroutine = SelfApiSendCoroutine(this.`this$0`, completion)
        // A non-IntPair argument fails here with ClassCastException.
        selfApiSendCoroutine.scope = obj as IntPair
        return selfApiSendCoroutine
    }

    override fun invoke(p1: IntPair, p2: Continuation<Unit>): Any? {
        // The copy from create does the work and starts in state 0 with a success Result.
        return (create(p1, p2) as SelfApiSendCoroutine).invokeSuspend(Result.success(Unit))
    }

    companion object {
        private val strings: Array<String>

        // Decodes the class's string table; it is stored in two parts, each with its own key.
        init {
            // count keeps running across both parts, so the second part's entries land after the
            // first part's.
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var blob = ""
            var length = "".length
            var chunk = '\r'
            // Key for the first part; the second part uses 88.
            var key = 63
            var pos = -1
            var secondPart = false
            while (true) {
                pos++
                decoded[count++] = decode(key, prepare(blob.substring(pos, pos + chunk.code)))
                pos += chunk.code
                // While chunks remain in the current part, read the next length and loop again.
                if (pos < length) {
                    chunk = blob[pos]
                    continue
                }
                // secondPart becomes true only after the first part is done, so this break is
                // taken at the end of the second part.
                if (secondPart) {
                    break
                }
                // Resets blob, length, first chunk length, key and pos so the loop reads the
                // second part from its start.
                blob = ""
                length = "".length
                chunk = '/'
                key = 88
                pos = -1
                secondPart = true
            }
            strings = decoded as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val cArray = text.toCharArray()
            // Only one-character chunks get this extra xor with 0xe.
            if (cArray.size < 2) {
                cArray[0] = (cArray[0].code xor 0xe).toChar()
            }
            return cArray
        }

        private fun decode(key: Int, cArray: CharArray): String {
            var index = 0
            while (cArray.size > index) {
                // Index 5 picks mask 36, giving 63 xor 36 = 27 in the first part and 88 xor 36 =
                // 124 in the second.
                val mask = when (index % 7) {
                    0 -> 71
                    1 -> 106
                    2 -> 113
                    3 -> 60
                    4 -> 98
                    5 -> 36
                    else -> 14
                }
                cArray[index] = (cArray[index].code xor (key xor mask)).toChar()
                index++
            }
            // Interning makes equal decoded strings share one canonical instance.
            return String(cArray).intern()
        }
    }
}
