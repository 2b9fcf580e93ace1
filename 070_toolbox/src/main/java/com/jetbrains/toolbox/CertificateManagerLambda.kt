/*
 * Reloads the owner's trusted certificates from a suspending two-argument lambda that is invoked
 * with a pair of ToolboxSettings values. invoke builds a fresh copy through create, which stores
 * the pair, and then drives invokeSuspend once. That single step finishes without suspending and
 * returns Unit. A companion string table, filled once when the class loads, supplies the message
 * for the error thrown on an unexpected step.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class CertificateManagerLambda(owner: CertificateTrustStore, completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), Function2<Pair<ToolboxSettings, ToolboxSettings>, Continuation<Unit>, Any?> {

    private val owner = owner
    private var pair: Pair<ToolboxSettings, ToolboxSettings>? = null
    /**
     * Step counter for invokeSuspend; 0 is the only step it handles, and any other value makes it
     * throw IllegalStateException.
     */
    private var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val o1 = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                val f = pair
                // The call completes before invokeSuspend returns, so this lambda never hands back
                // COROUTINE_SUSPENDED.
                CertificateTrustStore.reloadTrustedCertificates(owner)
                return Unit
            }
            else -> throw IllegalStateException(strings[1])
        }
    }

    override fun create(o: Any?, completion: Continuation<*>): Continuation<Unit> {
        val tv1 = CertificateManagerLambda(owner, completion as Continuation<Any?>)
        tv1.pair = o as Pair<ToolboxSettings, ToolboxSettings>
        return tv1
    }

    /**
     * Each call works on a new instance from create, so this object's own label and pair are never
     * changed by invoke.
     */
    override fun invoke(p1: Pair<ToolboxSettings, ToolboxSettings>, p2: Continuation<Unit>): Any? = (create(p1, p2) as CertificateManagerLambda).invokeSuspend(Result.success(Unit))

    companion object {
        internal val strings: Array<String?>

        // Decodes the class's string table
        init {
            val table = arrayOfNulls<String>(2)
            var count = 0
            val s = ""
            val length = "".length
            // Sets the length of the first chunk; each later chunk's length is the char read just
            // before that chunk.
            var size = '\n'
            var offset = -1
            while (true) {
                offset++
                val s1 = decode(32, decodeChars(s.substring(offset, offset + size.code)))
                table[count++] = s1
                offset += size.code
                if (offset >= length) break
                size = s[offset]
            }
            strings = table
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x62).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // The mask cycles every seven chars; for example, index 9 takes the branch for 2
                // because 9 % 7 = 2.
                val mask = when (index % 7) {
                    0 -> 39
                    1 -> 59
                    2 -> 101
                    3 -> 53
                    4 -> 60
                    5 -> 45
                    else -> 98
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            // Interning makes each decoded message share one String instance with any equal string
            // already in the pool.
            return String(cs).intern()
        }
    }
}
