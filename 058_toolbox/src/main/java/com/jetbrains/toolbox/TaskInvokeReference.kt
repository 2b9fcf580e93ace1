/*
 * Turns CoroutineLauncher.launch into a callable of one argument bound to a single launcher. It
 * also reports the reflective name, owner and signature that a Kotlin function reference exposes.
 * invoke forwards the given no-argument function to launch on the bound receiver. name and
 * getSignature return entries from the decoded string table.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Function reference to [CoroutineLauncher.launch] bound to a launcher instance.
 */
internal class TaskInvokeReference(receiver: CoroutineLauncher) :
    FunctionReference(1, receiver), Function1<Function0<Unit>, Unit> {

    override fun invoke(p1: Function0<Unit>): Unit =
        runTask(p1)

    /**
     * receiver holds the launcher passed to the constructor, which is why it can be cast back
     * here.
     */
    fun runTask(statement: Function0<Unit>) {
        (receiver as CoroutineLauncher).launch(statement)
    }

    override val name: String
        get() = strings[0]

    /**
     * Reports CoroutineLauncher as the declaring class, so reflection on this reference looks up
     * launch there.
     */
    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(CoroutineLauncher::class.java)

    override fun getSignature(): String =
        strings[1]

    private companion object {
        // Length-prefixed chunks, each decoded with the same key.
        private val strings: Array<out String> = run {
            val wl = Array<String>(3) { "" }
            var n = 0
            val ws = ""
            val ck = ""
                .length
            var len = '\u000b'.code
            var i = -1
            while (true) {
                i++
                wl[n++] = decodeString(89, xorChars(ws.substring(i, i + len)))
                i += len
                if (i >= ck) break
                len = ws[i].code
            }
            wl
        }

        private fun xorChars(s: String): CharArray = s.toCharArray().also { k ->
            val xor = 0x2a
            // Only a one-character chunk is XORed with 0x2a; longer ones pass straight to
            // decodeString.
            if (k.size < 2) k[0] = k[0].code.xor(xor).toChar()
        }

        private fun decodeString(s: Int, k: CharArray): String {
            var i = 0
            val ki = k.size
            while (ki > i) {
                val oi = k[i]
                k[i] =
                    oi.code.xor(when (i % 7) {
                        0 -> 0x62
                        1 -> 0x7a
                        2 -> 0x45
                        3 -> 0x31
                        4 -> 0x34
                        5 -> 0x04
                        else -> 0x2a
                    }.xor(s)).toChar()
                ++i
            }
            return String(k).intern()
        }
    }
}
