/*
 * Builds a "host:port" text from two shared Ref cells and hands it to the auth requests taken from
 * the ProxyAuthenticator's settingsManager, as a two-state suspend lambda over a CoroutineScope.
 * invoke makes a fresh copy through create, which stores the scope, and starts it. label tells
 * invokeSuspend whether dispatch has already been issued. The Ref cells are read only when the
 * lambda runs, so it sends their values at that moment, not when it was built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * create passes the same Ref.ObjectRef cells to every copy, so all copies and their creator see
 * one current host and port.
 */
internal class ProxyAuthCoroutine(private val `this$0`: ProxyAuthenticator, private val `$host`: Ref.ObjectRef<String>, private val `$port`: Ref.ObjectRef<Int?>, completion: Continuation<*>?) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private lateinit var scope: CoroutineScope
    private var savedScope: CoroutineScope? = null
    private var label = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        val coroutine_suspended = COROUTINE_SUSPENDED
        when (this.label) {
            0 -> {
                value.throwOnFailure()
                val `this$receiver` = this.scope
                // The request object is looked up on each run rather than kept in a field.
                val requests = this.`this$0`.settingsManager.authRequests()
                val sb = StringBuilder()
                sb.append(this.`$host`.element)
                sb.append(':')
                // A null port is appended as the text null, so host h gives "h:null", while port
                // 8080 gives "h:8080".
                sb.append(this.`$port`.element)
                this.savedScope = `this$receiver`
                // Set before dispatch so a resumed continuation enters state 1 instead of sending
                // the request again.
                this.label = 1
                // Returns the suspension marker when dispatch suspends; otherwise the lambda is
                // finished and returns Unit.
                return if (requests.dispatch(sb.toString(), this) == coroutine_suspended) {
                    coroutine_suspended
                } else Unit
            }
            1 -> {
                val scope = this.savedScope
                // On resume, a failure from dispatch is rethrown; otherwise the lambda ends with
                // Unit.
                value.throwOnFailure()
                return Unit
            }
            else -> throw IllegalStateException(strings[0])
        }
    }

    override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        val proxyAuthCoroutine = ProxyAuthCoroutine(this.`this$0`, this.`$host`, this.`$port`, completion)
        // A non-CoroutineScope argument fails here with ClassCastException.
        proxyAuthCoroutine.scope = obj as CoroutineScope
        return proxyAuthCoroutine
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        // The new copy from create does the work and starts in state 0 with a success Result.
        return (create(p1, p2) as ProxyAuthCoroutine).invokeSuspend(Result.success(Unit))
    }

    companion object {
        private val strings: Array<String>

        // Decodes the class's string table chunk by chunk; each chunk's length precedes it.
        init {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val blob = ""
            val length = "".length
            var chunk = '/'
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decode(37, prepare(blob.substring(pos, pos + chunk.code)))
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
            // Only one-character chunks get this extra xor with 0x71.
            if (cArray.size < 2) {
                cArray[0] = (cArray[0].code xor 0x71).toChar()
            }
            return cArray
        }

        private fun decode(key: Int, cArray: CharArray): String {
            var index = 0
            while (cArray.size > index) {
                // Index 3 picks mask 45, so with key 37 the character is xored with 37 xor 45 = 8.
                val mask = when (index % 7) {
                    0 -> 39
                    1 -> 89
                    2 -> 98
                    3 -> 45
                    4 -> 44
                    5 -> 69
                    else -> 113
                }
                cArray[index] = (cArray[index].code xor (key xor mask)).toChar()
                index++
            }
            // Interning makes equal decoded strings share one canonical instance.
            return String(cArray).intern()
        }
    }
}
