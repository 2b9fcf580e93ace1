/*
 * Delivers a SourceHolder's source to a Context. b forwards to dispatchTo, which calls onFinish
 * with holder.source. That property is read each time dispatchTo runs, not when the loader is
 * built.
 */
package com.jetbrains.toolbox

import kotlin.jvm.a.vr

internal class SourceLoader(val holder: SourceHolder) : vr<Context, Unit> {

    override fun b(p1: Context) {
        this.dispatchTo(p1)
    }

    fun dispatchTo(context: Context) {
        context.onFinish(holder.source)
    }

    companion object {

        private val parameterName = decode(50, mask(""))

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        /**
         * For key 50 at index 3 the salt is 109, so that char is XORed with 50 xor 109 = 95. The
         * cycle of seven salts repeats from index 7.
         */
        private fun decode(key: Int, value: CharArray): String {
            var index = 0

            while (true) {
                if (value.size <= index) {
                    return String(value).intern()
                }

                val salt: Int
                when (index % 7) {
                    0 -> salt = 93
                    1 -> salt = 3
                    2 -> salt = 46
                    3 -> salt = 109
                    4 -> salt = 123
                    5 -> salt = 64
                    else -> salt = 55
                }

                value[index] = (value[index].code xor (key xor salt)).toChar()
                ++index
            }
        }
    }
}
