/*
 * Holds an action entry's title, visibility flag, subtitle and tooltip as a DownloadResult
 * subtype, with equality and hashing by value over all four fields. toString joins the fields with
 * labels that the companion object builds once, passing each chunk through unmask and then decode.
 */
package com.jetbrains.toolbox

class ActionItem
(
    val title: String,
    private val visible: Boolean = false,
    private val subtitle: String? = null,
    private val tooltip: String? = null
) : DownloadResult() {

    // Combines the fields with the usual multiply-by-31 scheme, with visible counted as 1 or 0 and
    // nulls as 0. For example, title "a" with visible true and no subtitle or tooltip goes 97,
    // 3008, 93248, then 2890688.
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = result * 31 + (if (visible) 1 else 0)
        result = result * 31 + (subtitle?.hashCode() ?: 0)
        return result * 31 + (tooltip?.hashCode() ?: 0)
    }

    // Compares the same four fields that hashCode uses, so equal items always hash alike.
    override fun equals(other: Any?): Boolean = this === other || other is ActionItem &&
            title == other.title && visible == other.visible &&
            subtitle == other.subtitle && tooltip == other.tooltip

    override fun toString(): String = "${labels[1]}$title${labels[4]}$visible${labels[2]}$subtitle${labels[3]}$tooltip"

    companion object {
        // Decoded from two encrypted, length-prefixed chunk sequences.
        private val labels: Array<String> = run {
            // There are five slots, and count advances once per decoded chunk, so the chunks from
            // both parts fill the array in order.
            val result = Array(5) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 5
            var position = -1
            val key = 69
            var secondPart = false
            while (true) {
                position++
                result[count++] = decode(key, unmask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    // The char right after a chunk gives the next chunk's length, and position++
                    // at the top of the loop steps over it.
                    chunk = data[position].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                // The second part starts with a fixed 7-char chunk and decodes with the same key
                // as the first part.
                chunk = 7
                position = -1
                secondPart = true
            }
            result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters, so index 8 uses the same mask as index
                // 1.
                val mask = when (index % 7) {
                    0 -> 1
                    1 -> 74
                    2 -> 96
                    3 -> 37
                    4 -> 93
                    5 -> 126
                    else -> 23
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
