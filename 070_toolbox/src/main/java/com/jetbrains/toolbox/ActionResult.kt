package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor

/**
 * Holds a flag, an optional [PluginDescriptor] and the related [ParcelData].
 */
class ActionResult(
    private val available: Boolean,
    val error: PluginDescriptor?,
    val info: ParcelData
) {
    override fun toString(): String {
        return strings[3] + this.available + strings[1] + this.error + strings[2] + this.info + ""
    }

    override fun hashCode(): Int {
        return ((((if (this.available) 1 else 0) * 31) + (this.error?.hashCode() ?: 0)) * 31) + this.info.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            return (other is ActionResult) &&
                    this.available == other.available && this.error == other.error && this.info == other.info
        }
        return true
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        private fun buildStrings(): Array<String> {
            val table = Array(4) { "" }
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = 5
            var position = -1
            outer@ while (true) {
                var key = 92
                position++
                var chunk = data.substring(position, position + chunkLength)
                var state = -1
                while (true) {
                    val decoded = decodeString(key, prepareChars(chunk))
                    if (state == 0) {
                        table[index++] = decoded
                        position += chunkLength
                        if (position >= length) {
                            break@outer
                        }
                        chunkLength = data[position].code
                    } else {
                        table[index++] = decoded
                        position += chunkLength
                        if (position >= length) {
                            data = ""
                            length = "".length
                            chunkLength = 8
                            position = -1
                        } else {
                            chunkLength = data[position].code
                            continue@outer
                        }
                    }
                    key = 88
                    position++
                    chunk = data.substring(position, position + chunkLength)
                    state = 0
                }
            }
            return table
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code.xor(24)).toChar()
            }
            return chars
        }

        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (length > pos) {
                val ch = chars[pos]
                val mask = when (pos % 7) {
                    0 -> 61
                    1 -> 30
                    2 -> 100
                    3 -> 30
                    4 -> 122
                    5 -> 82
                    else -> 24
                }
                chars[pos] = (ch.code.xor(key xor mask)).toChar()
                pos++
            }
            return java.lang.String(chars).intern()
        }
    }

}
