/*
 * Submits one X509 certificate to the owner's checker inside a coroutine and waits for that call
 * to finish. invoke makes a fresh instance through create, which records the CoroutineScope
 * argument, and then starts invokeSuspend. Step 0 gets the checker from
 * ValidatingTrustManager.getChecker and calls submitCertificate with this lambda as the
 * continuation. If that call suspends, invokeSuspend is later called again with label 1, and that
 * step ends with Unit. The certificate and owner are captured at construction, and create copies
 * them into every new instance.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import java.security.cert.X509Certificate
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class CertificateValidationLambda(
    certificate: X509Certificate,
    completion: Continuation<Any?>?,
    private val owner: ValidatingTrustManager
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    private val certificate = certificate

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
                val t = ValidatingTrustManager.getChecker(owner)
                val i = certificate
                savedState = f
                // Set before the call so that a later resume lands in step 1 and does not repeat
                // the submission.
                label = 1
                // If submitCertificate returns a real result instead of COROUTINE_SUSPENDED,
                // execution falls through to return Unit at once.
                if (t.submitCertificate(i, this) == o1) return o1
            }
            1 -> {
                val g = savedState
            }
            else -> throw IllegalStateException(strings[0])
        }
        return Unit
    }

    override fun create(o: Any?, completion: Continuation<*>): Continuation<Unit> {
        val tx1 = CertificateValidationLambda(certificate, completion as Continuation<Any?>, owner)
        // The cast throws ClassCastException when the argument is not a CoroutineScope.
        tx1.scope = o as CoroutineScope
        return tx1
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? = (create(p1, p2) as CertificateValidationLambda).invokeSuspend(Result.success(Unit))

    companion object {
        internal val strings: Array<String?>

        // Decodes the class's string table
        init {
            val table = arrayOfNulls<String>(2)
            var count = 0
            val s = ""
            val length = "".length
            // Starting chunk length; every later length comes from the char just before its chunk.
            var size = '/'
            var offset = -1
            while (true) {
                offset++
                val s1 = decode(9, decodeChars(s.substring(offset, offset + size.code)))
                table[count++] = s1
                offset += size.code
                if (offset >= length) break
                size = s[offset]
            }
            strings = table
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only single-char chunks get this extra XOR before the masked pass in decode.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x5d).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 98
                    1 -> 63
                    2 -> 23
                    3 -> 64
                    4 -> 18
                    5 -> 97
                    else -> 93
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
