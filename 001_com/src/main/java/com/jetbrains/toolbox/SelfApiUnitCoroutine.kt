/*
 * Calls SelfApi.send with only a name from table slot 2, as a two-state suspend lambda whose Unit
 * input carries no data. invoke makes a fresh copy through create and starts it, and label records
 * whether send has been issued so a resumed copy only checks the outcome. Slot 1 of the table
 * holds the message for an invalid state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class SelfApiUnitCoroutine(private val `this$0`: SelfApi, completion: Continuation<*>?) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<Unit, Continuation<Unit>, Any?> {
    /**
     * Starts as Unit instead of lateinit, because create stores the argument, which can only be
     * Unit.
     */
    private var unit: Unit = Unit
    private var savedUnit: Unit? = null
    private var label = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        val coroutine_suspended = COROUTINE_SUSPENDED
        when (this.label) {
            0 -> {
                value.throwOnFailure()
                val `this$receiver` = this.unit
                val name = strings[2]
                this.savedUnit = `this$receiver`
                // Set before send so that resuming after a suspension does not send again.
                this.label = 1
                // the payload argument keeps its default value
                val result = this.`this$0`.send(name, continuation = this)
                // Returns the suspension marker when send suspends; any other result finishes the
                // lambda with Unit.
                return if (result == coroutine_suspended) {
                    coroutine_suspended
                } else Unit
            }
            1 -> {
                val savedUnit = this.savedUnit
                // On resume, a failure from send is rethrown; otherwise the lambda ends with Unit.
                value.throwOnFailure()
                return Unit
            }
            else -> throw IllegalStateException(strings[1])
        }
    }

    override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        val selfApiUnitCoroutine = SelfApiUnitCoroutine(this.`this$0`, completion)
        selfApiUnitCoroutine.unit = obj as Unit
        return selfApiUnitCoroutine
    }

    override fun invoke(p1: Unit, p2: Continuation<Unit>): Any? {
        // The copy from create does the work and starts in state 0 with a success Result.
        return (create(p1, p2) as SelfApiUnitCoroutine).invokeSuspend(Result.success(Unit))
    }

    companion object {
        private val strings: Array<String>

        // Decodes the class's string table chunk by chunk; each chunk's length precedes it.
        init {
            // Three slots; slot 1 is the state error message and slot 2 is the send name.
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val blob = ""
            val length = "".length
            var chunk = '\n'
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decode(16, prepare(blob.substring(pos, pos + chunk.code)))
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
            // Only one-character chunks get this extra xor with 0x52.
            if (cArray.size < 2) {
                cArray[0] = (cArray[0].code xor 0x52).toChar()
            }
            return cArray
        }

        private fun decode(key: Int, cArray: CharArray): String {
            var index = 0
            while (cArray.size > index) {
                // Index 6 falls to the else mask 82, so with key 16 the character is xored with 16
                // xor 82 = 66.
                val mask = when (index % 7) {
                    0 -> 51
                    1 -> 96
                    2 -> 117
                    3 -> 119
                    4 -> 19
                    5 -> 83
                    else -> 82
                }
                cArray[index] = (cArray[index].code xor (key xor mask)).toChar()
                index++
            }
            // Interning makes equal decoded strings share one canonical instance.
            return String(cArray).intern()
        }
    }
}
