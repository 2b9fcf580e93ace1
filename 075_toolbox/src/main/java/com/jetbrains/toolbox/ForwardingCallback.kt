/*
 * Wraps a CoroutineLauncher as a one-argument function reference, so a callback given to invoke
 * goes straight to the launcher's launch. The owner, name and signature it reports come from a
 * small string table, decoded once when the companion object is initialized.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class ForwardingCallback(private val launcher: CoroutineLauncher) : FunctionReference(1, launcher), Function1<kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.Unit> {

    override fun invoke(p1: kotlin.jvm.functions.Function0<kotlin.Unit>) { return dispatch(p1) }

    fun dispatch(callback: kotlin.jvm.functions.Function0<kotlin.Unit>) {
        launcher.launch(callback)
    }

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(CoroutineLauncher::class.java)
    override val name: String get() = strings[1]
    override fun getSignature(): String = strings[0]

    companion object {
        /**
         * Three entries are decoded with key 5. getSignature reads entry 0 and name reads entry 1.
         */
        private val strings: Array<String> = decodeTable("", '\u001f', 5, 3)

        // Each entry is prefixed by its length; the first length is given separately.
        private fun decodeTable(data: String, firstLength: Char, key: Int, count: Int): Array<String> {
            val table = Array(count) { "" }
            var index = 0
            // The first entry's length comes from firstLength. Each later length is read from the
            // character just before that entry.
            var length = firstLength.code
            var pos = -1
            while (true) {
                // pos starts at -1, so this step lands on 0 for the first entry and later skips
                // the length character.
                pos++
                table[index++] = decodeString(key, decodeChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return table
                }
                length = data[pos].code
            }
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character entries get this extra XOR before the shared pass.
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 63
                    1 -> 12
                    2 -> 98
                    3 -> 57
                    4 -> 5
                    5 -> 65
                    else -> 36
                }
                // Each char is XORed with the key combined with a salt that repeats every seven
                // positions. For key 5 at index 0 the mask is 5 xor 63 = 58.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Interning makes every decode of the same text share one String instance.
            return String(chars).intern()
        }
    }
}
