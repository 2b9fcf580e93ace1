/*
 * Carries a nullable enabled flag, a label, detail, summary and description, plus a timestamp, as
 * a DownloadResult subtype. Equality and hashing cover all six fields. toString interleaves the
 * fields with labels from a six-entry array, which the companion object builds once, chunk by
 * chunk, through unmask and decode.
 */
package com.jetbrains.toolbox

class StatusInfo(
    private val enabled: Boolean?,
    val label: String?,
    private val detail: String?,
    private val summary: String?,
    private val description: String?,
    private val timestamp: Long
) : DownloadResult() {

    /**
     * Starts from enabled's hash, or 0 when it is null, then folds in each field, multiplying by
     * 31 at each step. timestamp uses Long.hashCode, which mixes its high and low 32 bits.
     */
    override fun hashCode(): Int {
        var result = enabled?.hashCode() ?: 0
        result = result * 31 + (label?.hashCode() ?: 0)
        result = result * 31 + (detail?.hashCode() ?: 0)
        result = result * 31 + (summary?.hashCode() ?: 0)
        result = result * 31 + (description?.hashCode() ?: 0)
        return result * 31 + timestamp.hashCode()
    }

    /**
     * Checks the same six fields as hashCode, so objects that compare equal hash the same, and a
     * null field equals only another null.
     */
    override fun equals(other: Any?): Boolean = this === other || other is StatusInfo &&
            enabled == other.enabled && label == other.label &&
            detail == other.detail &&
            summary == other.summary && description == other.description &&
            timestamp == other.timestamp

    override fun toString(): String {
        // Labels are used out of array order (5, 3, 4, 1, 2, 0), so each label's index differs
        // from its place in the output.
        return "${labels[5]}$enabled${labels[3]}$label${labels[4]}$detail${labels[1]}$summary${labels[2]}$description${labels[0]}$timestamp"
    }

    companion object {
        // Decoded from two encrypted, length-prefixed chunk sequences.
        private val labels: Array<String> = run {
            val result = Array(6) { "" }
            var count = 0
            var data = ""
            var length = data.length
            // The first chunk's length is fixed, and each later length is read from the char after
            // the previous chunk.
            var chunk = 17
            var position = -1
            var key = 23
            var secondPart = false
            while (true) {
                position++
                result[count++] = decode(key, unmask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunk = 7
                position = -1
                // The second part resets position and chunk length and switches to a different
                // key.
                key = 120
                secondPart = true
            }
            result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-char chunks get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Seven masks cycle by index, and each char is XORed with key xor mask, so the
                // same input char can map to different outputs at different positions.
                val mask = when (index % 7) {
                    0 -> 65
                    1 -> 125
                    2 -> 95
                    3 -> 104
                    4 -> 29
                    5 -> 74
                    else -> 89
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
