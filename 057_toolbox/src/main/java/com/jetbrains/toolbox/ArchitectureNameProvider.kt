/*
 * Picks one of two architecture labels. The initializer fills a two-slot table once, and each call
 * checks the platform to choose a slot.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs

internal object ArchitectureNameProvider : () -> String {

    private const val PACKED_LABELS = ""

    private val labels = Array(2) { "" }

    init {
        unpack(PACKED_LABELS, 3, 1, 0)
    }

    override fun invoke(): String {
        return getArchitecture()
    }

    /** Splits a length-prefixed packed table and decodes each entry into [labels]. */
    private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
        // Each entry after the first is preceded by one char whose code gives that entry's length.
        // The return value is the next unfilled slot.
        var slot = start
        var length = firstLength
        var index = 0
        while (true) {
            labels[slot++] = decode(key, toXorChars(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) return slot
            length = packed[index].code
            index++
        }
    }

    private fun toXorChars(value: String): CharArray {
        val result: CharArray = value.toCharArray()
        if (result.size < 2) {
            result[0] = (result[0].code xor 100).toChar()
        }
        return result
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each char is XORed with the key XORed with a mask picked by position mod 7. With key
            // 1, position 0 uses 1 xor 84 = 85.
            val mask = when (i % 7) {
                0 -> 84

                1 -> 127

                2 -> 89

                3 -> 39

                4 -> 113

                5 -> 103

                else -> 100
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    fun getArchitecture(): String {
        // labels[0] is returned only on a non-arm64 platform that is not a translated process on a
        // Mac. Arm64, or a translated process on a Mac, gets labels[1].
        return if (!PlatformInfo.isArm64(PlatformInfo.instance) &&
            !(
                    PlatformInfo.instance.isMac()
                            && NativeInteropMacOs.INSTANCE.processIsTranslated()
                    )
        ) {
            labels[0]
        } else {
            labels[1]
        }
    }
}
