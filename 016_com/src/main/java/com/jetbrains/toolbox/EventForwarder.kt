/*
 * Passes each ChangeEvent it receives, unchanged, to the owning ProjectListController's
 * access$dispatch bridge. No filtering happens here. The companion decodes one string at class
 * load.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class EventForwarder(private val `this$0`: ProjectListController) : Lambda<Unit>(1), (ChangeEvent) -> Unit {
    override fun invoke(it: ChangeEvent) {
        forward(it)
    }

    fun forward(it: ChangeEvent) {
        // Each invocation makes exactly one dispatch call with the same event object.
        ProjectListController.`access$dispatch`(`this$0`, it)
    }

    companion object {
        private val parameterName: String = decryptString(86, prepareChars(""))

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 24).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask that repeats every 7 positions
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (index in 0 until length) {
                val mask = when (index % 7) {
                    0 -> 104
                    1 -> 106
                    2 -> 56
                    3 -> 54
                    4 -> 98
                    5 -> 85
                    else -> 24
                }
                // With key 86 at index 0, the applied value is 86 xor 104 = 62.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
