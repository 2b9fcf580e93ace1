/*
 * Holds one channel's detection flag, directory, application id, channel id and installing flag as
 * an immutable value. Its equals and hashCode both cover all five fields, so channels compare by
 * content and can serve as map keys. The fixed text used by toString comes from a companion string
 * table built once, on first use. The table is built by cutting stored text into length-prefixed
 * segments and XOR-unmasking each one.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * A channel: detected, directory path, etc.
 */
class Channel(
    val isDetected: Boolean,
    val dir: File,
    val applicationId: String,
    val channelId: String,
    val isInstalling: Boolean
) {

    /**
     * Prints a fixed prefix from the decoded string table, followed by the directory path.
     */
    override fun toString(): String = because[3] + dir

    /**
     * Uses the usual multiply-by-31 combination; with isDetected true the result starts at 1 and
     * becomes 31 + dir.hashCode() after the next step.
     */
    override fun hashCode(): Int {
        var result = if (isDetected) 1 else 0
        result = 31 * result + dir.hashCode()
        result = 31 * result + applicationId.hashCode()
        result = 31 * result + channelId.hashCode()
        result = 31 * result + (if (isInstalling) 1 else 0)
        return result
    }

    override fun equals(other: Any?): Boolean{
        if(this === other)
            return true
        else{
            if(other is Channel){
                if(isDetected == other.isDetected && dir == other.dir && applicationId == other.applicationId && channelId == other.channelId
                    && isInstalling == other.isInstalling)
                    return true
            }
            return false
        }
    }

    companion object{
        private val because: Array<String> = decodeStrings()

        // The string table is stored XOR-masked in two parts; every segment after the first of a part is prefixed with its length.
        private fun decodeStrings(): Array<String> {
            val result = Array(4) { "" }
            // The returned index is the next free slot, so the second part continues filling where
            // the first stopped.
            val index = decodeSegments("", 16, 48, result, 0)
            decodeSegments("", 9, 18, result, index)
            return result
        }

        private fun decodeSegments(encoded: String, firstLength: Int, key: Int, result: Array<String>, start: Int): Int {
            var index = start
            var position = 0
            var segmentLength = firstLength
            while (true) {
                result[index++] = decode(key, encoded.substring(position, position + segmentLength))
                position += segmentLength
                if (position >= encoded.length) {
                    return index
                }
                // The character after each segment gives the next segment's length. For example,
                // with firstLength 16 the first segment spans 0 until 16, character 16 gives
                // length n, and the next segment spans 17 until 17 + n.
                segmentLength = encoded[position].code
                position++
            }
        }

        private fun decode(key: Int, segment: String): String {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 2
                    1 -> 68
                    2 -> 65
                    3 -> 110
                    4 -> 30
                    5 -> 57
                    else -> 98
                }
                // Each character is XORed with key xor a mask chosen by its index modulo 7; index
                // 9, for example, uses the mask for remainder 2.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
