/*
 * Wraps an incoming String in a SingleKey and passes it to SelfApi.send, with the name taken from
 * table slot 2, as a two-state suspend lambda. invoke makes a fresh copy through create, which
 * stores the String, and starts it. label records whether send has been called, so a resumed copy
 * only checks the outcome. Slot 1 holds the message for an invalid state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class SelfApiStringCoroutine(private val `this$0`: SelfApi, completion: Continuation<*>?) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<String, Continuation<Unit>, Any?> {
    /**
     * Stored input; its name is shared with the Result parameter of invokeSuspend, so the body
     * reaches it through this.
     */
    private lateinit var value: String
    private var savedValue: String? = null
    private var label = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        val coroutine_suspended = COROUTINE_SUSPENDED
        when (this.label) {
            0 -> {
                value.throwOnFailure()
                // this.value is the stored String, not the Result parameter of the same name.
                val `this$receiver` = this.value
                val key = SingleKey(`this$receiver`)
                this.savedValue = `this$receiver`
                // Set before send so a resumed continuation enters state 1 instead of sending
                // again.
                this.label = 1
                val result = this.`this$0`.send(strings[2], key, this)
                // Returns the suspension marker when send suspends; any other result finishes the
                // lambda with Unit.
                return if (result == coroutine_suspended) {
                    coroutine_suspended
                } else Unit
            }
            1 -> {
                val savedValue = this.savedValue
                // On resume, a failure from send is rethrown; otherwise the lambda ends with Unit.
                value.throwOnFailure()
                return Unit
            }
            else -> throw IllegalStateException(strings[1])
        }
    }

    override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        val selfApiStringCoroutine = SelfApiStringCoroutine(this.`this$0`, completion)
        // A non-String argument fails here with ClassCastException.
        selfApiStringCoroutine.value = obj as String
        return selfApiStringCoroutine
    }

    override fun invoke(p1: String, p2: Continuation<Unit>): Any? {
        // The copy from create does the work and starts in state 0 with a success Result.
        return (create(p1, p2) as SelfApiStringCoroutine).invokeSuspend(Result.success(Unit))
    }

    companion object {
        private val strings: Array<String>

        // Decodes the class's string table chunk by chunk; each chunk's length precedes it.
        init {
            // Three slots; slot 1 holds the state error message and slot 2 holds the send name.
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val blob = ""
            val length = "".length
            var chunk = '\n'
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decode(35, prepare(blob.substring(pos, pos + chunk.code)))
                pos += chunk.code
                if (pos >= length) {
                    break
                }
                chunk = blob[pos]
            }
            strings = decoded as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val cArray = text.toCharArray()
            // Only one-character chunks get this extra xor with 0x10.
            if (cArray.size < 2) {
                cArray[0] = (cArray[0].code xor 0x10).toChar()
            }
            return cArray
        }

        private fun decode(key: Int, cArray: CharArray): String {
            var index = 0
            while (cArray.size > index) {
                // Index 4 picks mask 74, so with key 35 the character is xored with 35 xor 74 =
                // 105.
                val mask = when (index % 7) {
                    0 -> 66
                    1 -> 7
                    2 -> 6
                    3 -> 44
                    4 -> 74
                    5 -> 116
                    else -> 16
                }
                cArray[index] = (cArray[index].code xor (key xor mask)).toChar()
                index++
            }
            // Interning makes equal decoded strings share one canonical instance.
            return String(cArray).intern()
        }
    }
}
