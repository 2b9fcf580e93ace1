/*
 * Sets a shared Ref.BooleanRef when the received string contains any needle from a captured list.
 * The flag only ever moves from false to true, so later calls return without scanning. The
 * companion also decodes one string at class load.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class ContainsAnyMatcher(private val `$flag`: Ref.BooleanRef, private val `$needles`: List<String>) :
    Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(k: String) {
        matches(k)
    }

    fun matches(k: String) {
        // Once an earlier call has set the flag, no work is done.
        if (!`$flag`.element) {
            val needles = `$needles`
            var matched = false
            // An empty needle list leaves matched false, and no iterator is created.
            if (!(needles is Collection<*> && needles.isEmpty())) {
                val iterator = needles.iterator()
                while (iterator.hasNext()) {
                    val needle = iterator.next()
                    // This is a plain substring test, so an empty needle matches every k.
                    if (k.contains(needle)) {
                        matched = true
                        break
                    }
                }
            }
            if (matched) {
                `$flag`.element = true
            }
        }
    }

    companion object {
        private val parameterName: String = decryptString(25, prepareChars(""))

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask that repeats every 7 positions
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (index in 0 until length) {
                val mask = when (index % 7) {
                    0 -> 61
                    1 -> 121
                    2 -> 73
                    3 -> 86
                    4 -> 20
                    5 -> 28
                    else -> 9
                }
                // With key 25 at index 0, the applied value is 25 xor 61 = 36.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
