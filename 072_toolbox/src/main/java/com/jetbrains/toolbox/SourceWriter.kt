/*
 * Tells a Context to remove one AppContext: b forwards to writeTo, which calls onRemove with the
 * source given at construction. SourceDispatcher builds one of these on each dispatch.
 */
package com.jetbrains.toolbox

import kotlin.jvm.a.vr

internal class SourceWriter(val source: AppContext) : vr<Context, Unit> {

    override fun b(p1: Context) {
        this.writeTo(p1)
    }

    fun writeTo(context: Context) {
        context.onRemove(source)
    }

    companion object {

        private val parameterName = decode(74, mask(""))

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x77).toChar()
            }
            return chars
        }

        /**
         * Each char's code is replaced by that code XOR (key xor salt), with the salt cycling over
         * seven values by index, and the result is interned. Key 74 at index 1 uses salt 96, so
         * the mask is 74 xor 96 = 42.
         */
        private fun decode(key: Int, value: CharArray): String {
            var index = 0

            while (true) {
                if (value.size <= index) {
                    return String(value).intern()
                }

                val salt: Int
                when (index % 7) {
                    0 -> salt = 109
                    1 -> salt = 96
                    2 -> salt = 98
                    3 -> salt = 120
                    4 -> salt = 25
                    5 -> salt = 125
                    else -> salt = 119
                }

                value[index] = (value[index].code xor (key xor salt)).toChar()
                ++index
            }
        }
    }
}
