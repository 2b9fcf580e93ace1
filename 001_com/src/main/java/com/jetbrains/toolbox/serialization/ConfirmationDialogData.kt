/*
 * Holds four required dialog strings and checks on construction that each one was marked present.
 * The constructor takes a bitmask whose bits 1, 2, 4 and 8 flag title, message, confirmText and
 * cancelText, in that order. ConfirmationDialogDataSerializer builds this mask while reading.
 * writeSelf writes the same four fields back out at indices 0 to 3. equals, hashCode and toString
 * cover exactly those four values.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
class ConfirmationDialogData(
    seen1: Int,
    title: String?,
    message: String?,
    @Gp("confirm_text")
    confirmText: String?,
    @Gp("cancel_text")
    cancelText: String?,
    serializationConstructorMarker: Ij?
) {
    private val title: String
    private val message: String
    private val confirmText: String
    private val cancelText: String

    /**
     * Fields are checked in order. With seen1 = 11 (binary 1011), title and message are assigned,
     * and the bit-4 test then throws before confirmText is set. A set bit with a null value fails
     * at the !! instead.
     */
    init {
        if ((seen1 and 1) == 0) {
            throw bn(strings[0])
        }
        this.title = title!!
        if ((seen1 and 2) == 0) {
            throw bn(strings[7])
        }
        this.message = message!!
        if ((seen1 and 4) == 0) {
            throw bn(strings[5])
        }
        this.confirmText = confirmText!!
        if ((seen1 and 8) == 0) {
            throw bn(strings[9])
        }
        this.cancelText = cancelText!!
    }

    override fun toString(): String {
        return StringBuilder().append(strings[6]).append(title).append(strings[4]).append(message)
            .append(strings[3]).append(confirmText).append(strings[8]).append(cancelText)
            .append("").toString()
    }

    override fun hashCode(): Int {
        // This uses the usual multiply-by-31 combination over the same four fields that equals
        // compares, so equal objects hash alike.
        var result = title.hashCode()
        result = result * 31 + message.hashCode()
        result = result * 31 + confirmText.hashCode()
        result = result * 31 + cancelText.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ConfirmationDialogData) {
            return false
        }
        return title == other.title && message == other.message &&
            confirmText == other.confirmText && cancelText == other.cancelText
    }

    companion object {
        private val strings: Array<String>

        init {
            // the strings are stored in two encrypted blocks of length-prefixed chunks, each with its own key
            val decoded = Array<String>(11) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 3
            var key = 17
            var index = -1
            var secondBlock = false
            while (true) {
                index++
                decoded[count++] = decode(key, unmask(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    // The character right after a chunk gives the next chunk's length as its code.
                    // The index++ at the top of the loop then steps past that length character.
                    chunkLength = data[index].code
                } else if (!secondBlock) {
                    data = ""
                    length = data.length
                    chunkLength = 11
                    key = 46
                    index = -1
                    secondBlock = true
                } else {
                    break
                }
            }
            // Every decoded string must fit in the 11 slots of decoded, or the write at count
            // fails with an index error.
            strings = decoded
        }

        @JvmStatic
        fun writeSelf(self: ConfirmationDialogData, output: Hb, serialDesc: GB) {
            output.a(serialDesc, 0, self.title)
            output.a(serialDesc, 1, self.message)
            output.a(serialDesc, 2, self.confirmText)
            output.a(serialDesc, 3, self.cancelText)
        }

        /**
         * Only a one-character chunk is changed, by XOR with 0x15. Longer chunks reach decode
         * unchanged.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x15).toChar()
            }
            return chars
        }

        /**
         * XORs every char with the key combined with a salt that repeats every seven positions.
         * The result is interned, so equal decoded strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 72
                    1 -> 50
                    2 -> 96
                    3 -> 44
                    4 -> 97
                    5 -> 83
                    else -> 21
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
