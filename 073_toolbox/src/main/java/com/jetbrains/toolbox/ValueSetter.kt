/*
 * Sets a ConfigFile's header to the value captured at construction when invoked as a function.
 */
package com.jetbrains.toolbox

internal class ValueSetter
    (private val value: String?) : Function1<ConfigFile?, Unit?> {
    override fun invoke(configFile: ConfigFile?) {
        // A null ConfigFile fails here, but a null value is passed through to setHeader unchanged.
        applyTo(configFile!!)
    }

    fun applyTo(configFile: ConfigFile) {
        configFile.setHeader(value)
    }

    companion object {
        /**
         * This is decoded once, with base key 46, when the companion is first initialized.
         */
        private val paramName: String = decodeString(46, toXorChars(""))

        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                // Only a one-character input gets this extra XOR with 0x6C, before the
                // per-position pass.
                c[0] = (c[0].code xor 0x6C).toChar()
            }
            return c
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // The pattern repeats every seven characters. For example, index 4 uses 46 xor
                // 0x45.
                cs[index] = (cs[index].code xor (i xor when (index % 7) {
                    0    -> 0x41
                    1    -> 0x46
                    2    -> 0x63
                    3    -> 0x3b
                    4    -> 0x45
                    5    -> 0x48
                    else -> 0x6c
                })).toChar()
            }
            return cs.concatToString().intern()
        }
    }
}
