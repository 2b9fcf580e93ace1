/*
 * Asks the owner's settings manager to apply a SettingsUpdate and suspends until that call
 * finishes. invoke builds a fresh instance through create, which stores the CoroutineScope, and
 * then starts invokeSuspend. Step 0 fetches the manager through
 * CertificateTrustStore.getSettingsManager, builds a SettingsUpdate around this lambda, and calls
 * updateSettings with this instance as the continuation. If updateSettings suspends, a resume
 * re-enters with label 1 and returns Unit. file, owner and path are fixed at construction, and
 * create copies them into each new instance.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class SettingsLookupLambda(
    file: File,
    completion: Continuation<Any?>?,
    private val owner: CertificateTrustStore,
    private val path: String
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    private val file = file

    private var scope: CoroutineScope? = null
    /**
     * Keeps the scope across the suspension so that step 1 can restore it.
     */
    private var savedState: Any? = null
    private var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val o1 = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                val f = scope
                val manager = CertificateTrustStore.getSettingsManager(owner)
                // Each run builds a new SettingsUpdate around this instance.
                val r = SettingsUpdate(this)
                savedState = f
                label = 1
                // Returning COROUTINE_SUSPENDED hands control back; label is already 1, so the
                // resume finishes rather than updating again.
                if (manager.updateSettings(r, this) == o1) return o1
            }
            1 -> {
                val g = savedState
            }
            else -> throw IllegalStateException(strings[0])
        }
        return Unit
    }

    override fun create(o: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Carries over the same file, owner and path, so every run uses the values given at
        // construction.
        val tw1 = SettingsLookupLambda(file, completion as Continuation<Any?>, owner, path)
        tw1.scope = o as CoroutineScope
        return tw1
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? = (create(p1, p2) as SettingsLookupLambda).invokeSuspend(Result.success(Unit))

    companion object {
        internal val strings: Array<String?>

        // Decodes the class's string table
        init {
            val table = arrayOfNulls<String>(2)
            var count = 0
            val s = ""
            val length = "".length
            // Starting chunk length; each later length comes from the char just before its chunk.
            var size = '/'
            var offset = -1
            while (true) {
                offset++
                val s1 = decode(127, decodeChars(s.substring(offset, offset + size.code)))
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
                cs[0] = (cs[0].code xor 0x17).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 116
                    1 -> 89
                    2 -> 25
                    3 -> 78
                    4 -> 55
                    5 -> 47
                    else -> 23
                }
                // XOR with key XOR mask is its own inverse, so the same pass turns its output back
                // into its input.
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
