/*
 * Wraps a CoroutineLauncher as a one-argument function reference, so invoking it passes the given
 * zero-argument block to that launcher's launch. For reflection it names CoroutineLauncher as its
 * owner and takes its name and signature from decoded constants 1 and 2, which the nested strings
 * object builds once, on first access.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.CoroutineLauncher
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class FeedFunctionRef(receiver: CoroutineLauncher) :
    FunctionReference(1, receiver),
    Function1<Function0<Unit>, Unit> {

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(CoroutineLauncher::class.java)

    override val name: String
        get() = strings[1]

    override fun getSignature(): String = strings[2]

    override operator fun invoke(block: Function0<Unit>) {
        (receiver as CoroutineLauncher).launch(block)
    }

    // String constants are kept XOR-encoded and decoded on first use.
    object strings {
        /**
         * All constants come from one blob whose first chunk is 2 chars long and which is decoded
         * with key 62.
         */
        private val values: Array<String> = decodeChunks("", 2, 62).toTypedArray()

        operator fun get(index: Int): String = values[index]

        /**
         * Each chunk after the first is preceded by one char whose code gives that chunk's length.
         * For example, with firstLength 2, chunk one is blob[0,2), blob[2] holds the next length
         * n, and chunk two is blob[3,3+n).
         */
        private fun decodeChunks(blob: String, firstLength: Int, key: Int): List<String> {
            val decoded = ArrayList<String>()
            var length = firstLength
            var index = -1
            while (true) {
                index++
                decoded.add(xorDecode(key, toChars(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) {
                    return decoded
                }
                length = blob[index].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A single-character chunk gets an extra XOR with 0x16 before the positional pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 71
                    1 -> 124
                    2 -> 115
                    3 -> 78
                    4 -> 55
                    5 -> 119
                    else -> 22
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
